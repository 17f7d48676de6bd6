/*
 * Reads resources through the Application instance, so callers need no Context. Results follow the
 * app-wide configuration rather than the theme of any one Activity.
 */
package antivirus2018.booster.cleaner.common;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import antivirus2018.booster.cleaner.app.ApplicationEx;

/**
 * The app's resources, read through the Application.
 */
public class ResourceUtil {
    public static String getString(int resId) {
        return ApplicationEx.getInstance().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        // The arguments fill the string's format specifiers in order; for example, "%1$d items"
        // with 3 gives "3 items".
        return ApplicationEx.getInstance().getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        return ApplicationEx.getInstance().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ApplicationEx.getInstance().getResources().getDrawable(resId);
    }

    /**
     * Shown for an app whose own icon could not be loaded.
     */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }

    public static Typeface getFontProductScansRegular() {
        // Each call builds a new Typeface from the asset, and the call throws if the font file is
        // not under assets/fonts.
        return Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), "fonts/ProductSans-Regular.ttf");
    }
}
