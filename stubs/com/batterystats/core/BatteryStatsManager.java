// Replacement for the battery statistics library: takes the battery's drain (percent per hour) from
// the level in the battery broadcasts, its power (mW) from that drain, the capacity (BatteryManager)
// and the voltage, and gives each app the share of them that its foreground time has in the usage
// statistics. Raises onBatteryDrainFast when the recent drain passes a threshold.
package com.batterystats.core;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.batterystats.model.AppBatteryStat;
import com.batterystats.model.BatteryDrainInfo;
import com.batterystats.model.RealTimeStatsData;
import com.batterystats.monitor.BatteryStatsLock;
import com.batterystats.monitor.BatteryUsageListener;
import com.batterystats.monitor.RealTimeStatsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BatteryStatsManager {
    /** Drain, in percent of a full battery per hour, from which the battery counts as draining fast. */
    private static final double DRAIN_FAST_THRESHOLD = 20;
    /** Real-time figures cover this recent span and are refreshed at REFRESH_INTERVAL. */
    private static final long REAL_TIME_WINDOW = 30 * 60 * 1000L;
    private static final long REFRESH_INTERVAL = 5 * 1000L;
    /** getStatsData shares cover the apps' use over this span. */
    private static final long STATS_WINDOW = 24 * 60 * 60 * 1000L;
    /** No new drain-fast alert this soon after the last one or after its notification was clicked. */
    private static final long DRAIN_ALERT_QUIET = 30 * 60 * 1000L;

    private static BatteryStatsManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<RealTimeStatsListener> realTimeListeners = new CopyOnWriteArrayList<RealTimeStatsListener>();
    private BatteryUsageListener usageListener;
    private List<String> excludedPackages = new ArrayList<String>();
    private List<String> ignoredPackages = new ArrayList<String>();
    private BatteryProtectCallback protectCallback;

    /** {time, level percent} each time the level changes while on battery; cleared when plugged in. */
    private final List<double[]> samples = new ArrayList<double[]>();
    private double voltage;
    private boolean receiving;
    private boolean realTime;
    private boolean powerSave;
    private long lastAlertTime;
    private volatile RealTimeStatsData realTimeData = new RealTimeStatsData();

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBattery(intent);
            if (usageListener != null) {
                checkDrainFast(compute(System.currentTimeMillis() - REAL_TIME_WINDOW, REAL_TIME_WINDOW));
            }
        }
    };

    private final Runnable refresh = new Runnable() {
        public void run() {
            RealTimeStatsData data = compute(System.currentTimeMillis() - REAL_TIME_WINDOW, REAL_TIME_WINDOW);
            realTimeData = data;
            for (RealTimeStatsListener listener : realTimeListeners) {
                listener.onRealTimeStatsDataUpdated(data);
            }
            checkDrainFast(data);
            synchronized (BatteryStatsManager.this) {
                if (realTime && !powerSave) {
                    handler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        }
    };

    private BatteryStatsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BatteryStatsManager getInstance(Context context) {
        synchronized (BatteryStatsLock.class) {
            if (instance == null) {
                instance = new BatteryStatsManager(context);
            }
        }
        return instance;
    }

    /**
     * @param excluded packages left out of the app lists
     * @param ignored packages never named as draining fast nor stopped by protection
     */
    public void init(List<String> excluded, List<String> ignored, BatteryProtectCallback callback) {
        excludedPackages = excluded;
        ignoredPackages = ignored;
        protectCallback = callback;
    }

    /** Starts following the battery broadcasts, so drain is measured from now on. */
    public synchronized void startStats() {
        if (!receiving) {
            receiving = true;
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public synchronized void startRealTimeStats() {
        realTime = true;
        handler.removeCallbacks(refresh);
        if (!powerSave) {
            handler.post(refresh);
        }
    }

    public synchronized void stopRealTimeStats() {
        realTime = false;
        handler.removeCallbacks(refresh);
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        if (!realTimeListeners.contains(listener)) {
            realTimeListeners.add(listener);
        }
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        realTimeListeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        usageListener = listener;
    }

    /** The user opened the drain-fast notification: no new alert for a while. */
    public void markClickNotifyTime() {
        lastAlertTime = System.currentTimeMillis();
    }

    /** Screen off: real-time refreshes pause, and protection, when enabled, stops the recent battery users. */
    public synchronized void enterPowerSaveStatus() {
        powerSave = true;
        handler.removeCallbacks(refresh);
        if (protectCallback != null && protectCallback.isBatteryProtectEnable()) {
            String top = protectCallback.getTopActivityWithoutCheckPermission(context);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (AppBatteryStat app : realTimeData.appStats) {
                if (!app.packageName.equals(top) && !ignoredPackages.contains(app.packageName)) {
                    am.killBackgroundProcesses(app.packageName);
                }
            }
        }
    }

    public synchronized void exitPowerSaveStatus() {
        powerSave = false;
        if (realTime) {
            handler.removeCallbacks(refresh);
            handler.post(refresh);
        }
    }

    /** The last real-time figures (empty before the first refresh). */
    public RealTimeStatsData getRealTimeStatsData() {
        return realTimeData;
    }

    /** Drain and power since the battery was last unplugged (as far as followed), shares over the last day. */
    public RealTimeStatsData getStatsData() {
        return compute(0, STATS_WINDOW);
    }

    private void onBattery(Intent intent) {
        int level = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return;
        }
        double percent = level * 100.0 / scale;
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0;
        synchronized (samples) {
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
                samples.clear();
            } else if (samples.isEmpty() || samples.get(samples.size() - 1)[1] != percent) {
                samples.add(new double[]{System.currentTimeMillis(), percent});
            }
        }
    }

    /** Totals from the level samples taken since drainFrom, app shares from the usage over the last usageSpan ms. */
    private RealTimeStatsData compute(long drainFrom, long usageSpan) {
        onBattery(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        long now = System.currentTimeMillis();
        RealTimeStatsData data = new RealTimeStatsData();
        data.updateTime = now;
        double percent = 0;
        synchronized (samples) {
            for (double[] sample : samples) {
                if (sample[0] >= drainFrom) {
                    double[] last = samples.get(samples.size() - 1);
                    double hours = (now - sample[0]) / DateUtils.HOUR_IN_MILLIS;
                    data.totalDrain = hours > 0 ? (sample[1] - last[1]) / hours : 0;
                    break;
                }
            }
            if (!samples.isEmpty()) {
                percent = samples.get(samples.size() - 1)[1];
            }
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int chargeCounter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        double capacity = chargeCounter > 0 && percent > 0 ? chargeCounter / 1000.0 / (percent / 100) : 0;
        data.totalPower = data.totalDrain / 100 * capacity * voltage;

        Map<String, Long> foreground = foregroundTimes(now - usageSpan, now);
        long total = 0;
        for (long time : foreground.values()) {
            total += time;
        }
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, Long> entry : foreground.entrySet()) {
            AppBatteryStat app = new AppBatteryStat();
            app.packageName = entry.getKey();
            app.value = entry.getValue();
            app.percent = (double) app.value / total;
            app.power = data.totalPower * app.percent;
            app.drain = data.totalDrain * app.percent;
            try {
                app.name = pm.getApplicationLabel(pm.getApplicationInfo(app.packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                app.name = app.packageName;
            }
            data.appStats.add(app);
        }
        Collections.sort(data.appStats, new Comparator<AppBatteryStat>() {
            public int compare(AppBatteryStat a, AppBatteryStat b) {
                return Long.compare(b.value, a.value);
            }
        });
        return data;
    }

    /** Foreground ms per package between from and to, from the usage events; excluded packages left out. */
    private Map<String, Long> foregroundTimes(long from, long to) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Map<String, Long> times = new HashMap<String, Long>();
        Map<String, Long> since = new HashMap<String, Long>();
        UsageEvents events = usm.queryEvents(from, to);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String pkg = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                since.put(pkg, event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // With no foreground event in the span, the app was in front when it began.
                Long start = since.remove(pkg);
                addTime(times, pkg, event.getTimeStamp() - (start != null ? start : from));
            }
        }
        for (Map.Entry<String, Long> open : since.entrySet()) {
            addTime(times, open.getKey(), to - open.getValue());
        }
        for (String pkg : excludedPackages) {
            times.remove(pkg);
        }
        return times;
    }

    private static void addTime(Map<String, Long> times, String pkg, long time) {
        Long old = times.get(pkg);
        if (time > 0) {
            times.put(pkg, (old == null ? 0 : old) + time);
        }
    }

    private void checkDrainFast(RealTimeStatsData data) {
        long now = System.currentTimeMillis();
        if (usageListener == null || data.totalDrain < DRAIN_FAST_THRESHOLD || now - lastAlertTime < DRAIN_ALERT_QUIET) {
            return;
        }
        for (AppBatteryStat app : data.appStats) {
            if (!ignoredPackages.contains(app.packageName)) {
                lastAlertTime = now;
                BatteryDrainInfo info = new BatteryDrainInfo();
                info.details = app.packageName;
                usageListener.onBatteryDrainFast(info);
                return;
            }
        }
    }
}
