/*
 * Builds static package-name lists once, at class load, from three sources: installed system
 * packages minus an exclusion list, a fixed ignored list, and strings Base64-decoded from a
 * constant table. allPackages unites all three sources, and safePackages unites all but the
 * ignored list. Each field calls its helpers afresh, so the installed-package query and the
 * decoding run more than once during initialization.
 */
package antivirus2018.booster.cleaner.packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.data.Base64Codec;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("all")
public class PackageLists {
    public static final List<String> allPackages = buildAllPackages();
    public static final List<String> safePackages = buildSafePackages();
    public static final List<String> unprotectedSystemPackages = collectSystemPackages();
    public static final List<String> ignoredPackageList = Arrays.asList(PackageConstants.ignoredPackages);
    public static final List<String> decodedEntries = decodeEncodedEntries();

    @Deprecated
    public static final List<String> legacySystemPackages = Arrays.asList(PackageConstants.systemPackages);
    public static final List<String> excludedPackages = Arrays.asList(ExcludedSystemPackages.names);

    private static List<String> buildAllPackages() {
        Set<String> set = new HashSet<>();
        set.addAll(collectSystemPackages());
        set.addAll(Arrays.asList(PackageConstants.ignoredPackages));
        set.addAll(decodeEncodedEntries());
        // The set drops names that occur in more than one source, and the order of the resulting
        // list is unspecified.
        return new ArrayList<>(set);
    }

    /**
     * @return 真正安全的包名，不包括白名单
     */
    private static List<String> buildSafePackages() {
        Set<String> set = new HashSet<>();
        set.addAll(collectSystemPackages());
        set.addAll(decodeEncodedEntries());
        return new ArrayList<>(set);
    }

    private static List<String> collectSystemPackages() {
        Set<String> set = new HashSet<>();
        // Any exception is logged, and the names gathered so far are returned, so the list may
        // come out empty or partial.
        try {
            List<PackageInfo> list = InstalledAppManager.getInstance().getPackageInfoList(false);
            int listSize = list.size();
            List<String> excludedPackages = Arrays.asList(ExcludedSystemPackages.names);
            for (int i = 0; i < listSize; i++) {
                PackageInfo packageInfo = list.get(i);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // A package counts only if its FLAG_SYSTEM bit is set and its name is not in
                // ExcludedSystemPackages.names.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && !excludedPackages
                        .contains(applicationInfo.packageName)) {
                    set.add(applicationInfo.packageName);
                }
            }
        } catch (Exception ex) {
            AppLog.error(ex);
        } finally {
            return new ArrayList<String>(set);
        }
    }

    private static List<String> decodeEncodedEntries() {
        List<String> decodedList = new ArrayList<>();
        try {
            try {
                for (String encodedEntry : PackageConstants.encodedEntries) {
                    // getBytes and new String use the platform default charset; an entry that
                    // fails to decode stops the loop, so only the entries decoded before it are
                    // kept.
                    String decodedEntry = new String(Base64Codec.decode(encodedEntry.getBytes()));
                    decodedList.add(decodedEntry);
                }
            } catch (Exception ex) {
                AppLog.error(ex);
            }
        } finally {
            return decodedList;
        }
    }
}
