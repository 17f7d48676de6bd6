/*
 * Shares one stream of real-time battery statistics among clients, keyed by each client's
 * hashCode. The first client's start call attaches both listeners and starts the
 * BatteryStatsManager stream. Once the map is empty, a stop call stops the stream and detaches the
 * stats listener. Each stats update is posted on EventBus wrapped in a ResultHolder, and each
 * fast-drain report becomes a notification.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ResultHolder;
import com.batterystats.model.AppBatteryStat;
import com.batterystats.model.BatteryDrainInfo;
import com.batterystats.model.RealTimeStatsData;
import com.batterystats.monitor.BatteryStatsLock;
import com.batterystats.core.BatteryStatsManager;
import com.batterystats.monitor.BatteryUsageListener;
import com.batterystats.monitor.RealTimeStatsListener;
import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public class BatteryInstantManager {
	private static BatteryInstantManager instance = null;

	private BatteryInstantManager() {
	}

	/**
	 * The key is a client's hashCode and the value is always 1. Repeated starts by one client
	 * count once, and two clients with equal hash codes share an entry.
	 */
	private ConcurrentHashMap<Integer, Integer> realTimeStatsCounts = new ConcurrentHashMap<Integer, Integer>();

	private RealTimeStatsListener realTimeStatsListener = new RealTimeStatsListener() {
		@Override
		public void onRealTimeStatsDataUpdated(RealTimeStatsData data) {
			for (AppBatteryStat app : data.appStats) {
				AppLog.d("instant", app.name + ", " + app.value + ", " + app.value);
			}
			EventBus.getDefault().post(new ResultHolder(data));
		}
	};

	private BatteryUsageListener batteryUsageListener = new BatteryUsageListener() {
		@Override
		public void onBatteryDrainFast(BatteryDrainInfo info) {
			AppLog.d("instant", "Drain Fast: " + info.details);
			NotificationHelper.getInstance().sendBatteryDrainFastNotification(info.details);
		}
	};

	public static BatteryInstantManager getInstance() {
		// Uses the BatteryStatsLock class object as the monitor for the lazy creation.
		synchronized (BatteryStatsLock.class) {
			if (instance == null) {
				instance = new BatteryInstantManager();
			}
		}
		return instance;
	}

	public void startRealTimeStats(Object client) {
		int hashcode = client.hashCode();
		if (!realTimeStatsCounts.containsKey(hashcode)) {
			realTimeStatsCounts.put(hashcode, 1);
		}
		AppLog.d("BatteryInstantManager", "startRealTimeStats: " + realTimeStatsCounts.size());
		// The size is 1 after the first client is added. A repeated start by that same client also
		// passes this test and runs the start sequence again.
		if (realTimeStatsCounts.size() <= 1) {
			BatteryStatsManager manager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
			manager.addRealTimeStatsListener(realTimeStatsListener);
			manager.setBatteryUsageListener(batteryUsageListener);
			manager.startRealTimeStats();
			AppLog.d("BatteryInstantManager", "startRealTimeStats internal start");
		}
	}

	public void stopRealTimeStats(Object client) {
		int hashcode = client.hashCode();
		if (realTimeStatsCounts.containsKey(hashcode)) {
			realTimeStatsCounts.remove(hashcode);
		}
		AppLog.d("BatteryInstantManager", "stopRealTimeStats: " + realTimeStatsCounts.size());
		// Also reached when the map is already empty, for example by stopping an unknown client.
		if (realTimeStatsCounts.size() <= 0) {
			BatteryStatsManager manager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
			manager.stopRealTimeStats();
			manager.removeRealTimeStatsListener(realTimeStatsListener);
			AppLog.d("BatteryInstantManager", "stopRealTimeStats internal stop");
		}
	}
}
