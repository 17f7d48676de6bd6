package antivirus2018.booster.cleaner.common;

import android.net.Uri;

/**
 * Builds the Google Play web details URI for a package name, or returns null when the name is
 * null.
 */
public class PlayStoreUri {
    public static Uri getGooglePlay(String packageName) {
        if (packageName == null) {
            return null;
        }
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }
}
