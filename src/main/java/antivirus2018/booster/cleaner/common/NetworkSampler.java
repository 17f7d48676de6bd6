/*
 * Periodically measures per-app network byte counts and sends a TrafficSnapshot to registered
 * listeners. start() schedules sampleAllApps on a java.util.Timer every samplePeriod milliseconds,
 * with the first run right away. Each run records device-wide Rx/Tx totals, plus an AppTraffic
 * entry for each installed package that is trackable, requests INTERNET and has a positive count.
 * On Android 6.0.1 and later, counts for other packages come from tcp_rcv/tcp_snd under
 * /proc/uid_stat; otherwise they come from TrafficStats. The listener list is guarded by lock and
 * read on the timer thread, and stop() cancels the timer and removes all listeners.
 */
package antivirus2018.booster.cleaner.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.callback.DataUpdateListener;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.model.pojo.AppTraffic;
import antivirus2018.booster.cleaner.model.pojo.TrafficSnapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkSampler {

    private static Context appContext = ApplicationEx.getInstance().getApplicationContext();
    private Timer timer;
    private ArrayList<DataUpdateListener> listeners = new ArrayList<DataUpdateListener>();
    private Object lock = new Object();
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Milliseconds. The same value is also stored as each snapshot's duration.
     */
    private long samplePeriod = 3000;
    private String tag = "network_sampler";
    /**
     * Set once in the constructor. It decides whether getRxBytes and getTxBytes read /proc instead
     * of TrafficStats.
     */
    private boolean securityPatched = false;
    private String ownPackage = ApplicationEx.getInstance().getPackageName();

    public NetworkSampler(String tag) {
        this.tag = tag;
        securityPatched = isSecurityPatchLevel();
    }

    /**
     * Runs on the timer thread with lock held. A listener must not add or remove listeners from
     * inside updateData, because the list is being iterated and ArrayList would throw
     * ConcurrentModificationException.
     */
    private void notifyListeners(TrafficSnapshot stats) {
        synchronized (lock) {
            for (DataUpdateListener listener : listeners) {
                listener.updateData(stats);
            }
        }
    }

    /**
     * Before API 17 every package is tracked. From API 17 on, only packages with the
     * FLAG_INSTALLED bit set are tracked.
     */
    private boolean isTrackable(PackageInfo pi) {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || (pi.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) > 0;
    }

    private boolean isSecurityPatchLevel() {
        boolean ret = false;
        // True for the release string exactly "6.0.1" or any SDK above 23. Release "6.0" on SDK 23
        // stays false.
        if ("6.0.1".equals(Build.VERSION.RELEASE) || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ret = true;
            AppLog.d("sample", "isSecurityPatchVersion !");
        }
        return ret;
    }

    /**
     * Returns 0 if the directory cannot be listed, has no entry named after the uid, or the file
     * is empty. Otherwise it parses the file's first line as a long, so uid 10057 is read from
     * /proc/uid_stat/10057/tcp_rcv.
     */
    private long readTcpRcvFromProc(int uid) {
        long bytes = 0;
        String info = "0";
        File uid_stat = new File("/proc/uid_stat/");
        try {
            if (uid_stat.list() == null) {
                return bytes;
            }
            List<String> uids = Arrays.asList(uid_stat.list());
            if (uids.contains(String.valueOf(uid))) {
                File uid_folder = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uid_tcp_rcvs = new File(uid_folder, "tcp_rcv");
                try (BufferedReader in = new BufferedReader(new FileReader(uid_tcp_rcvs))) {
                    String rcv = in.readLine();
                    if (rcv != null) {
                        info = rcv;
                    } else {
                        info = "0";
                    }
                }
            } else {
                info = "0";
            }
        } catch (Exception e) {
            AppLog.error(e);
        } catch (Throwable ignore) {
        }
        return Long.valueOf(info);
    }

    private long readTcpSndFromProc(int uid) {
        String info = "0";

        try {
            // There is no null check on list() here. A missing directory makes Arrays.asList
            // throw, the exception is logged, and 0 is returned.
            List<String> uids = Arrays.asList(new File("/proc/uid_stat/").list());
            if (uids.contains(String.valueOf(uid))) {
                File uid_folder = new File("/proc/uid_stat/" + String.valueOf(uid));
                File uid_tcp_snds = new File(uid_folder, "tcp_snd");
                try (BufferedReader in = new BufferedReader(new FileReader(uid_tcp_snds))) {
                    String snd = in.readLine();
                    if (snd != null) {
                        info = snd;
                    } else {
                        info = "0";
                    }
                }
            } else {
                info = "0";
            }
        } catch (Exception e) {
            AppLog.error(e);
        } catch (Throwable ignore) {
        }

        return Long.valueOf(info);
    }

    /**
     * TrafficStats is used for this app's own package in every case, and for all packages when
     * securityPatched is false.
     */
    private boolean usesTrafficStats(String pkgName) {
        boolean ownPkg = false;
        if (!TextUtils.isEmpty(ownPackage) && ownPackage.equals(pkgName)) {
            ownPkg = true;
        }

        return ownPkg || !securityPatched;
    }

    private long getRxBytes(int uid, String packageName) {
        long bytes = 0;
        if (usesTrafficStats(packageName)) {
            bytes = TrafficStats.getUidRxBytes(uid);
        } else {
            bytes = readTcpRcvFromProc(uid);
        }
        return bytes;
    }

    private long getTxBytes(int uid, String packageName) {
        long bytes = 0;
        if (usesTrafficStats(packageName)) {
            bytes = TrafficStats.getUidTxBytes(uid);
        } else {
            bytes = readTcpSndFromProc(uid);
        }
        return bytes;
    }

    private void sampleAllApps() {
        TrafficSnapshot allAppstats = new TrafficSnapshot();
        allAppstats.setDuration(samplePeriod);
        // These are device-wide counters, not the sum of the per-app entries added below.
        allAppstats.setTotalBytes(TrafficStats.getTotalRxBytes(),
                TrafficStats.getTotalTxBytes());

        PackageManager pm = appContext.getPackageManager();
        List<PackageInfo> pis = new ArrayList<PackageInfo>();
        // If the package query throws, pis stays the empty list. The finally block still sends a
        // snapshot that holds only the totals.
        try {
            pis = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            AppLog.d("sample", CallerTrace.getFileLineMethod(1) + e.getMessage());
        }finally {
            for (PackageInfo pi : pis) {
                if (!isTrackable(pi)) {
                    continue;
                }

                boolean hasInternetPermission = false;
                String[] permissions = pi.requestedPermissions;
                if (permissions != null && permissions.length > 0) {
                    for (String permission : permissions) {
                        if (Manifest.permission.INTERNET.equals(permission)) {
                            hasInternetPermission = true;
                            break;
                        }
                    }
                }
                if (!hasInternetPermission) {
                    continue;
                }

                int uid = pi.applicationInfo.uid;
                String packageName = pi.packageName;
                long bytesIn = getRxBytes(uid, packageName);
                long bytesOut = getTxBytes(uid, packageName);

                // Packages with no bytes in either direction are skipped. TrafficStats.UNSUPPORTED
                // (-1) also falls under <= 0.
                if (bytesIn <= 0 && bytesOut <= 0) {
                    continue;
                }
                AppTraffic appStats = new AppTraffic(packageName, bytesIn, bytesOut);
                allAppstats.add(appStats);
            }
            notifyListeners(allAppstats);
        }

    }

    /**
     * Any existing timer is cancelled first so that only one sampling thread runs. A delay of 0
     * takes the first sample right away on the new timer's thread.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sampleAllApps();
            }
        }, 0, samplePeriod);

    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startSampling() {
        startTimer();
    }

    /**
     * Because the listeners are cleared, a later start() delivers to nobody until listeners are
     * added again.
     */
    private void stopSampling() {
        cancelTimer();
        synchronized (lock) {
            if (listeners != null && !listeners.isEmpty()) {
                listeners.clear();
            }
        }
    }

    /**
     * A second start while running does nothing. Starting again after stop creates a fresh timer.
     */
    public void start() {
        if (!running.get()) {
            startSampling();
            running.set(true);
        }
    }

    public void stop() {
        if (running.get()) {
            stopSampling();
            running.set(false);
        }
    }

    public void addListener(DataUpdateListener listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayList<DataUpdateListener>();
            }
            listeners.add(listener);
        }
    }

    public void removeListener(DataUpdateListener listener) {
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Only a running sampler rebuilds its timer. A period set while stopped takes effect at the
     * next start().
     */
    private void restartIfRunning() {
        if (running.get()) {
            startTimer();
        }
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /**
     * Timer.schedule throws IllegalArgumentException for a period of zero or less. Such a value
     * fails here if sampling is running, or otherwise at the next start().
     */
    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        restartIfRunning();
    }

}
