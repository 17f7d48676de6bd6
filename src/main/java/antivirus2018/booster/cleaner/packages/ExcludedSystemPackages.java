package antivirus2018.booster.cleaner.packages;

/**
 * System packages the user works with directly (browser, camera, gallery, ...): they are not
 * treated as protected system apps.
 */
public class ExcludedSystemPackages {
    public static final String[] names = {
            "com.android.browser",
            "com.android.chrome",
            "com.android.camera",
            "com.android.camera2",
            "com.android.gallery",
            "com.android.gallery3d",
            "com.google.android.apps.photos",
            "com.android.music",
            "com.android.email",
            "com.android.calendar",
    };
}
