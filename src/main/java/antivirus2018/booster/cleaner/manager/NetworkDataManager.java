/*
 * Subscribes to SampleManager's samples while monitoring and turns cumulative byte counts into
 * speeds by taking the difference from the previous sample's counts over the sample's duration.
 * startMonitor registers with EventBus and starts sampling. stopMonitor undoes both and forgets
 * the previous counts, so the first sample after a restart only seeds them. The latest per-app
 * list and totals sit in volatile fields that getShowList and getTotalNetworkSpeedString read.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.common.SpeedFormatUtils;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.event.EntryHolder;
import antivirus2018.booster.cleaner.model.event.ProcessHolder;
import antivirus2018.booster.cleaner.model.pojo.AppTraffic;
import antivirus2018.booster.cleaner.model.pojo.SelectableItem;
import antivirus2018.booster.cleaner.model.pojo.TrafficSnapshot;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the byte counters of SampleManager's samples (ProcessHolder) into speeds: per app
 * (SelectableItem name = package, downSpeed = download and upSpeed = upload, in bytes per second,
 * busiest first) and in total. Each sample is posted as an AppGroup; the busiest app, when its
 * speed passes HIGH_USE_SPEED and it is not already the flagged one, as an EntryHolder.
 */
public class NetworkDataManager {
    /** Download plus upload, in bytes per second, above which an app uses the network heavily. */
    public static final long HIGH_USE_SPEED = 1024L * 1024L;

    private static NetworkDataManager instance;

    /**
     * Per package, [rx, tx] from the last sample; a package seen for the first time only seeds its
     * entry and gives no speed.
     */
    private final Map<String, long[]> lastBytes = new HashMap<>();
    /**
     * -1 means no previous total, so the next sample only records the counters.
     */
    private long lastTotalRx = -1;
    private long lastTotalTx = -1;
    private boolean monitoring = false;

    /**
     * Replaced whole by each sample and not changed afterwards; getShowList hands out a copy.
     */
    private volatile ArrayList<SelectableItem> showList = new ArrayList<>();
    private volatile long totalDownSpeed = 0;
    private volatile long totalUpSpeed = 0;

    public static NetworkDataManager instance() {
        if (instance == null) {
            synchronized (NetworkDataManager.class) {
                if (instance == null) {
                    instance = new NetworkDataManager();
                }
            }
        }
        return instance;
    }

    private NetworkDataManager() {
    }

    public synchronized void startMonitor() {
        // The flag makes repeated starts and stops no-ops, so the manager is registered at most
        // once.
        if (!monitoring) {
            EventBus.getDefault().register(this);
            SampleManager.instance().start();
            monitoring = true;
        }
    }

    public synchronized void stopMonitor() {
        if (monitoring) {
            SampleManager.instance().stop();
            EventBus.getDefault().unregister(this);
            monitoring = false;
            lastBytes.clear();
            lastTotalRx = lastTotalTx = -1;
        }
    }

    public ArrayList<SelectableItem> getShowList() {
        return new ArrayList<>(showList);
    }

    /** [download, upload] of the whole device, e.g. "12KB/s". */
    public String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedFormatUtils.speedToString(totalDownSpeed),
                SpeedFormatUtils.speedToString(totalUpSpeed)};
    }

    /**
     * Example: an app's rx counter moves from 10,000 to 30,480, so the 20,480-byte difference and
     * stats.duration go to bytesPerSecondSpeed to give its download speed.
     */
    public void onEvent(ProcessHolder holder) {
        TrafficSnapshot stats = holder.stats;
        ArrayList<SelectableItem> list = new ArrayList<>();
        synchronized (this) {
            // On a first sample the total speeds are not recomputed and keep their previous
            // values, which after a restart are those from before the stop.
            if (lastTotalRx >= 0) {
                // Math.max clamps a counter that went down to zero instead of giving a negative
                // speed.
                totalDownSpeed = SpeedFormatUtils.bytesPerSecondSpeed(Math.max(0, stats.totalRxBytes - lastTotalRx), stats.duration);
                totalUpSpeed = SpeedFormatUtils.bytesPerSecondSpeed(Math.max(0, stats.totalTxBytes - lastTotalTx), stats.duration);
            }
            lastTotalRx = stats.totalRxBytes;
            lastTotalTx = stats.totalTxBytes;

            for (AppTraffic app : stats.samples) {
                // put stores the new counts and returns the old ones in one step.
                long[] last = lastBytes.put(app.name, new long[]{app.rxBytes, app.txBytes});
                if (last == null) {
                    continue;
                }
                long down = SpeedFormatUtils.bytesPerSecondSpeed(Math.max(0, app.rxBytes - last[0]), stats.duration);
                long up = SpeedFormatUtils.bytesPerSecondSpeed(Math.max(0, app.txBytes - last[1]), stats.duration);
                // Apps with no traffic since the last sample are left out of the list.
                if (down > 0 || up > 0) {
                    list.add(new SelectableItem(app.name, down, up));
                }
            }
        }
        // Sorted outside the lock, busiest first; Long.compare avoids the overflow a subtraction
        // could give.
        Collections.sort(list, new Comparator<SelectableItem>() {
            @Override
            public int compare(SelectableItem lhs, SelectableItem rhs) {
                return Long.compare(rhs.downSpeed + rhs.upSpeed, lhs.downSpeed + lhs.upSpeed);
            }
        });
        // Published only after sorting, so readers never see an unsorted list.
        showList = list;
        EventBus.getDefault().post(new AppGroup(list));
        // Only the top app is checked. Example: 800 KB/s down and 300 KB/s up make 1,126,400 bytes
        // per second, above 1,048,576, so it is posted unless its package is the one stored under
        // that key.
        if (!list.isEmpty() && list.get(0).downSpeed + list.get(0).upSpeed > HIGH_USE_SPEED
                && !list.get(0).name.equals(SettingsStore.getString("network_high_use_package_name", ""))) {
            EventBus.getDefault().post(new EntryHolder(list.get(0)));
        }
    }
}
