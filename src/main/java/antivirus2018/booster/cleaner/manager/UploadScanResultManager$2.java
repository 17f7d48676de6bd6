package antivirus2018.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.util.Iterator;

final class UploadScanResultManager$2 implements Runnable {

    @Override
    public void run() {
        // Fills packageInfos and rebuilds scanResults while holding the packageInfos lock.
        // onAppInfoLoaded runs after the lock is released.
        synchronized(UploadScanResultManager.packageInfos){
            AppLog.d("UploadScanResultManager", "start load app info");
            // addAll appends. packageInfos is not cleared here, unlike scanResults.
            UploadScanResultManager.packageInfos.addAll(AppScanCache.getInstance().getPackageListToScan(true));
            UploadScanResultManager.scanResults.clear();


            PackageInfo info;
            com.c.a.b.f pkgInfo = null;
            for (Iterator iterator = UploadScanResultManager.packageInfos.iterator(); iterator.hasNext();) {
                info = (PackageInfo) iterator.next();
                try {
                    // Entries without application info are skipped, and so are entries that throw
                    // while parsing.
                    if ((info == null) || (info.applicationInfo == null)) {
                        continue;
                    }
                    pkgInfo = UploadScanResultManager.packageParser.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                    UploadScanResultManager.scanResults.add(pkgInfo);
                    continue;
                } catch (Exception exception) {
                    continue;
                }
            }
            AppLog.d("UploadScanResultManager", "end load app info");
        }

        UploadScanResultManager.onAppInfoLoaded();
    }
}
