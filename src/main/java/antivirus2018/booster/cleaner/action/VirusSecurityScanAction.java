/*
 * Scans installed apps with a cloud scan engine and reports the result through ScanAction's start,
 * update and finish callbacks. The constructor builds the engine and starts a background task that
 * turns each package to scan into engine package info, then releases the appInfoLoaded latch.
 * run() waits on that latch, asks the engine's local cache for verdicts, sends apps without a
 * verdict to the cloud when a network is connected, and collects flagged apps in problems.
 * getResponseResult() turns state, safe and problems into a ScanItem, and run() always ends by
 * posting an ItemGroup event with the app list and engine it used.
 */
package antivirus2018.booster.cleaner.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.ScanTypeUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.UploadScanResultManager;
import antivirus2018.booster.cleaner.model.event.ItemGroup;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VirusSecurityScanAction extends ScanAction {
    private Context appContext = ApplicationEx.getInstance();

    private boolean safe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<>();
    private List<com.c.a.b.PkgInfo> appInfos = new ArrayList<>();
    private List<PackageInfo> packageInfos = new ArrayList<>();
    /**
     * The loader task counts this down once, after appInfos is filled, and run() blocks on it so
     * the scan reads the finished list.
     */
    private final CountDownLatch appInfoLoaded = new CountDownLatch(1);
    private com.c.a.a.CloudScanEngine scanner;
    private int scanType;
    private String singleAppPackage;

    /** singleAppPackage: the one app that scan type 16 scans; null scans every installed app. */
    public VirusSecurityScanAction(final ScanListener listener, int scanType, String singleAppPackage) {
        super(listener);
        String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UploadScanResultManager.getInstance();

        this.scanType = scanType;
        this.singleAppPackage = singleAppPackage;

        scanner = new com.c.a.a.CloudScanEngine.Builder()
                .setContext(ApplicationEx.getInstance())
                .setRegion(com.c.a.b.Region.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("YOUR_CLOUD_SCAN_TOKEN")
                .setDeviceId(androidId)
                .setVerbose(1)
                .build();


        // The cast truncates the value in [10, 15) before the multiply, so minDuration is a whole
        // number of seconds, from 10000 to 14000.
        minDuration = (long) (Math.random() * 5 + 10) * 1000;
        actionType = ActionType.ACTION_VIRUS;
        timeout = 60000;

        AppLog.d("VirusSecurityScanAction", "min_running_time:" + minDuration);

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The loader holds the packageInfos lock while it fills both lists. packageInfos
                // is only appended to here, while appInfos is cleared first.
                synchronized (packageInfos) {
                    AppLog.d("VirusSecurityScanAction", "start load app info");
                    packageInfos.addAll(AppScanCache.getInstance().getPackageListToScan(true));

                    appInfos.clear();

                    for (PackageInfo packageInfo : packageInfos) {
                        // Null entries and entries without applicationInfo are skipped. When
                        // singleAppPackage is non-null, every other package is skipped whatever
                        // scanType is.
                        if (packageInfo == null || packageInfo.applicationInfo == null
                                || (singleAppPackage != null && !singleAppPackage.equals(packageInfo.packageName)))
                            continue;
                        // A package the engine cannot read throws here, and the empty catch just
                        // leaves it out of appInfos while the loop goes on.
                        try {
                            com.c.a.b.PkgInfo appInfo = scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir);
                            appInfos.add(appInfo);
                        } catch (Exception e) {

                        }
                    }
                    AppLog.d("VirusSecurityScanAction", "end load app info");
                }
                appInfoLoaded.countDown();
            }
        });
    }

    @Override
    protected ScanItem getResponseResult() {
        ScanItem scanItem = new ScanItem();
        switch (state) {
            case 1:
                // States 1 to 4 all show the same start label: the virus one when scanType matches
                // 4, the malware one otherwise. Only states 3 and 4 also carry safe and problems,
                // and any other state leaves name unset.
                scanItem.name = ResourceUtil.getString(ScanTypeUtil.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 2:
                scanItem.name = ResourceUtil.getString(ScanTypeUtil.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                break;
            case 3:
            case 4:
                scanItem.name = ResourceUtil.getString(ScanTypeUtil.typeMatch(scanType, 4) ? R.string.virus_scan_start : R.string.malware_scan_start);
                scanItem.safe = safe;
                // extra refers to the very list that run() appends to, not a copy.
                scanItem.extra = problems;
                break;
        }

        return scanItem;
    }

    @Override
    public void run() {
        try {
            responseStart();
            responseUpdated();

            // Returning here still runs the finally block, so a cancelled scan still reports
            // finish and posts its ItemGroup.
            if (cancelled.get())
                return;

            // waits until the app info loading started in the constructor is done
            appInfoLoaded.await();

            // When state is already 4, the whole scan is skipped and only the finally block runs.
            if (state != 4) {
                AppLog.d("VirusSecurityScanAction", "start parse local");
                com.c.a.a.CloudScanResult scanResult = scanner.cacheCheck(appInfos);

                List<com.c.a.b.PkgInfo> unknownApps = new ArrayList<>();

                // Verdict i is paired with appInfos.get(i), so this relies on the cache result
                // listing verdicts in the same order as appInfos. A score of 8 or more is flagged
                // only when scanType matches 4; a score of 7 is flagged when scanType matches 4 or
                // 32. A score of -1 queues the app for the cloud, and other scores are ignored.
                // For example, a score-9 app under a scanType that matches 32 but not 4 is not
                // flagged.
                for (int i = 0; i < scanResult.getList().size(); i++) {
                    com.c.a.b.PkgVerdict appInfo = (com.c.a.b.PkgVerdict) scanResult.getList().get(i);

                    if (appInfo.getScore() >= 8) {
                        if (ScanTypeUtil.typeMatch(scanType, 4)) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                        }
                    } else if (appInfo.getScore() == 7) {
                        if (ScanTypeUtil.typeMatch(scanType, 4) || ScanTypeUtil.typeMatch(scanType, 32)) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                        }
                    } else if (appInfo.getScore() == -1) {
                        unknownApps.add(appInfos.get(i));
                    }
                }

                AppLog.d("VirusSecurityScanAction", "parse cache finish: " + scanResult.getList().size() + "-" + unknownApps.size());
                AppLog.d("VirusSecurityScanAction", "scan from cloud begin: " + unknownApps.size());
                // The cloud is asked only when some app scored -1 and NetworkUtil reports a
                // connection. A cloud result that is not a success is ignored, which leaves those
                // apps unflagged.
                if (!unknownApps.isEmpty() && NetworkUtil.isConnected(appContext)) {
                    scanResult = scanner.cloudScan(unknownApps);
                    if (scanResult.isSuccess()) {
                        for (int i = 0; i < scanResult.getList().size(); i++) {
                            com.c.a.b.PkgVerdict appInfo = (com.c.a.b.PkgVerdict) scanResult.getList().get(i);
                            if (appInfo.getScore() >= 8) {
                                if (ScanTypeUtil.typeMatch(scanType, 4)) {
                                    safe = false;
                                    problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
                                }
                            } else if (appInfo.getScore() == 7) {
                                if (ScanTypeUtil.typeMatch(scanType, 4) || ScanTypeUtil.typeMatch(scanType, 32)) {
                                    safe = false;
                                    problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
                                }
                            } else if (appInfo.getScore() == -1) {
                                // After the cloud scan, a -1 score is only logged and the app is
                                // not flagged.
                                AppLog.d("VirusSecurityScanAction", "scan from cloud result -1: " + appInfo.getPackageName());
                            }
                        }
                    }
                }

                AppLog.d("VirusSecurityScanAction", "scan from cloud end");
                AppLog.d("VirusSecurityScanAction", "scan end: " + problems.size());
            }
        } catch (Exception e) {
            // Any exception, including an interrupt while waiting on the latch, is logged, and the
            // scan finishes with whatever problems were found so far.
            AppLog.error(e);
        } finally {
            responseFinish();
            // The event is posted on every exit path, with the same appInfos list and scanner that
            // the scan used.
            de.greenrobot.event.EventBus.getDefault().post(new ItemGroup(scanType, appInfos, scanner));
        }
    }
}
