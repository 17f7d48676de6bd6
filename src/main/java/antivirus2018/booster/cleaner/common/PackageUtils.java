/*
 * Looks up installed packages through the Application's package manager. applicationInfo turns any
 * failed lookup into null, and every query treats that as not installed. Loaded icons are kept in
 * a concurrent map keyed by package name until releaseIconCache clears it, so repeated rows reuse
 * them. The system app-info and uninstall screens are started from the Application context in a
 * new task.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import antivirus2018.booster.cleaner.app.ApplicationEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names, icons and states of installed packages. Icons are cached until releaseIconCache.
 */
public class PackageUtils {
    private static final ConcurrentHashMap<String, Drawable> iconCache = new ConcurrentHashMap<String, Drawable>();

    private static PackageManager packageManager() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private static ApplicationInfo applicationInfo(String packageName) {
        try {
            return packageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's label, or {@code defaultName} when the package is not installed.
     */
    public static String getNameByPackage(String packageName, String defaultName) {
        ApplicationInfo info = applicationInfo(packageName);
        // loadLabel returns a CharSequence, which is turned into a String here.
        return info == null ? defaultName : String.valueOf(info.loadLabel(packageManager()));
    }

    /**
     * The app's label; for a package that is not installed, the package name itself with {@code useDefault},
     * else null.
     */
    public static String getNameByPackage(String packageName, boolean useDefault) {
        return getNameByPackage(packageName, useDefault ? packageName : null);
    }

    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, true);
    }

    /**
     * The app's icon; for a package that is not installed, the default icon with {@code useDefault}, else null.
     */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        // A null package name skips both the cache and the lookup, because ConcurrentHashMap
        // rejects null keys.
        Drawable icon = packageName == null ? null : iconCache.get(packageName);
        if (icon == null) {
            ApplicationInfo info = packageName == null ? null : applicationInfo(packageName);
            if (info != null) {
                icon = info.loadIcon(packageManager());
                // Only icons that were found are cached, so a package that was missing is looked
                // up again on the next call and an app installed in the meantime is found.
                iconCache.put(packageName, icon);
            }
        }
        // With useDefault false a missing icon stays null; with true the default icon is returned
        // but not cached.
        return icon == null && useDefault ? ResourceUtil.getDefaultIcon() : icon;
    }

    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable icon = getPackageIcon(packageName, true);
        // A bitmap drawable hands back its own bitmap; any other drawable is drawn into a new
        // bitmap below.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Some drawables report no intrinsic size (-1); the floor of 1 keeps createBitmap from
        // throwing on a zero or negative size.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static void releaseIconCache() {
        iconCache.clear();
    }

    public static boolean isAppInstalled(String packageName) {
        return applicationInfo(packageName) != null;
    }

    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * True when the app was force-stopped and has not run since.
     */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        // An uninstalled package gives false, the same as a running one.
        return info != null && (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * The installed apps that are not part of the system.
     */
    public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
        List<PackageInfo> apps = new ArrayList<PackageInfo>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // Packages without applicationInfo are skipped, and updated system apps still carry
            // FLAG_SYSTEM, so they are left out too.
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(info);
            }
        }
        return apps;
    }

    /**
     * Opens the system's app-info screen, where the user can stop the app.
     */
    public static void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // NEW_TASK is required because the screen is started from the Application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    public static void showUninstallActivity(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
