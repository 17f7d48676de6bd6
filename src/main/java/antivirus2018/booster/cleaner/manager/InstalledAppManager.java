/*
 * Keeps an in-memory map from package name to PackageInfo and a cache of app labels keyed by
 * package name. The map is loaded from PackageManager on first use and then changed by
 * addPackageInfo and removePackageInfo, which run under the instance lock. The label cache is a
 * ConcurrentHashMap read without that lock, and a package's label is dropped whenever it is added
 * or removed, so the next lookup loads it anew.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import antivirus2018.booster.cleaner.app.ApplicationEx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the installed packages (read once from PackageManager, then kept up to date by the
 * package added / removed broadcasts) and their labels.
 */
public class InstalledAppManager {
    private static InstalledAppManager instance;

    private Map<String, PackageInfo> installedApps;
    private final Map<String, String> appNames = new ConcurrentHashMap<>();

    public static InstalledAppManager getInstance() {
        if (instance == null) {
            synchronized (InstalledAppManager.class) {
                if (instance == null) {
                    instance = new InstalledAppManager();
                }
            }
        }
        return instance;
    }

    private InstalledAppManager() {
    }

    /**
     * Returns the live map, not a copy; add and remove change it in place.
     */
    public synchronized Map<String, PackageInfo> getInstalledAppMap() {
        if (installedApps == null) {
            loadInstalledApps();
        }
        return installedApps;
    }

    /** A copy of the installed packages; forceRefresh reads them from PackageManager again. */
    public synchronized List<PackageInfo> getPackageInfoList(boolean forceRefresh) {
        if (forceRefresh || installedApps == null) {
            loadInstalledApps();
        }
        return new ArrayList<>(installedApps.values());
    }

    /**
     * Builds a fresh LinkedHashMap in PackageManager's order and swaps it in whole, replacing any
     * entries added or removed by hand.
     */
    private void loadInstalledApps() {
        Map<String, PackageInfo> map = new LinkedHashMap<>();
        for (PackageInfo info : ApplicationEx.getInstance().getPackageManager().getInstalledPackages(0)) {
            map.put(info.packageName, info);
        }
        installedApps = map;
    }

    /** The app's label, or null when the package is not installed. */
    public String getAppNameFromCache(String packageName) {
        if (packageName == null) {
            return null;
        }
        // A cached label is reused until its package is added or removed again.
        String name = appNames.get(packageName);
        if (name != null) {
            return name;
        }
        PackageInfo info = getInstalledAppMap().get(packageName);
        // Nothing is cached on a miss, so a later call tries again.
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        name = info.applicationInfo.loadLabel(ApplicationEx.getInstance().getPackageManager()).toString();
        appNames.put(packageName, name);
        return name;
    }

    /**
     * Replaces any entry for the same package; when the package cannot be found the map is left
     * unchanged.
     */
    public synchronized void addPackageInfo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            getInstalledAppMap().put(packageName, info);
            appNames.remove(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removePackageInfo(String packageName) {
        getInstalledAppMap().remove(packageName);
        appNames.remove(packageName);
    }
}
