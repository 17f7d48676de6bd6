/*
 * Keeps the latest battery percentage reported by BatteryInfo events on the EventBus and exposes
 * it through a lazily created singleton. The first getInstance call reads the battery capacity and
 * registers the instance with the bus. After that, each posted BatteryInfo updates the stored
 * percent on an EventBus background thread.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BatteryUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.BatteryInfo;

import com.batterystats.monitor.BatteryStatsLock;

import de.greenrobot.event.EventBus;

public class BatteryMonitor {

    private double batteryLevel;
    private static double batteryCapacity;
    private int batteryPercent;

    private static BatteryMonitor instance;

    private BatteryMonitor() {
        AppLog.d("battery", "before init -----");
        batteryCapacity = BatteryUtils.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
        EventBus.getDefault().register(this);
        AppLog.d("battery", "init -----");
    }

    /**
     * Creates the single instance while holding a lock on the BatteryStatsLock class, so
     * concurrent first calls build and register only one monitor.
     */
    public static BatteryMonitor getInstance() {
        synchronized (BatteryStatsLock.class) {
            if (instance == null) {
                instance = new BatteryMonitor();
            }
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventBackgroundThread(BatteryInfo event) {
        batteryPercent = event.batteryPercent();
        batteryLevel = batteryCapacity * batteryPercent / 100;
        AppLog.d("battery", "avail: " + batteryPercent);
    }

    /**
     * Returns 0 until the first BatteryInfo event arrives, because the int field starts at its
     * default value.
     */
    public static int availBatteryPercent() {
        return getInstance().batteryPercent;
    }
}
