/*
 * Polls the foreground package once a second on a Timer and posts NamePair(new, previous) on
 * EventBus whenever it changes. Polling runs only while app locking is set up: a stored password,
 * at least one locked app, and usage-stats access on API 21 and up. AppLockerChangedEvent checks
 * those conditions again. Screen off stops the timer and remembers whether it was running, and
 * screen on restarts it only in that case. If usage access is found withdrawn while polling, it
 * posts PermissionRevokedEvent and stops. getTopActivityWithoutCheckPermission is static and also
 * serves BatteryChargeManager.isHome.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.model.event.AppLockerChangedEvent;
import antivirus2018.booster.cleaner.model.event.NamePair;
import antivirus2018.booster.cleaner.model.event.PermissionRevokedEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ForegroundAppMonitor implements ApplicationEx.AppCloseListener {
	private static ForegroundAppMonitor instance = null;
	private static String TAG = "ForegroundAppMonitor";
	private Context context = ApplicationEx.getInstance();
	private Timer timer = null;
	/**
	 * Starts empty, so the first non-empty package read posts a NamePair whose previous name is
	 * "".
	 */
	private String lastForegroundPackage = "";

	/**
	 * True only when a screen-off event cancelled a running timer.
	 */
	private boolean monitorStopped;

	private ForegroundAppMonitor() {
		// EventBus delivers by method name. onEventMainThread runs on the main thread and
		// onEventAsync on a background thread.
		EventBus.getDefault().register(this);
		ApplicationEx.getInstance().addListener(this);
		refreshMonitor();
	}

	public static ForegroundAppMonitor getInstance() {
		if (instance == null) {
			synchronized (ForegroundAppMonitor.class) {
				if (instance == null) {
					instance = new ForegroundAppMonitor();
				}
			}
		}
		return instance;
	}

	public void onEventMainThread(AppLockerChangedEvent event) {
		refreshMonitor();
	}

	public void onEventAsync(ScreenOnEvent event) {
		if (monitorStopped) {
			refreshMonitor();
			// Cleared even if refreshMonitor decides not to start, so later screen-on events do
			// nothing.
			monitorStopped = false;
		}
	}

	public void onEventAsync(ScreenOffEvent event) {
		// stopMonitor returns true only if it cancelled a live timer.
		monitorStopped = stopMonitor();
	}

	private void refreshMonitor() {
		if (shouldMonitor()) {
			startMonitor();
		} else {
			stopMonitor();
		}
	}

	public static String getTopActivityWithoutCheckPermission(Context context) {
		String topPackageName = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				UsageStatsManager usm = (UsageStatsManager) context
						.getSystemService(Context.USAGE_STATS_SERVICE);
				long endTime = System.currentTimeMillis();
				// Looks back 200 seconds, so an app last used earlier than that is not found.
				long beginTime = endTime - 1000 * 200;

				List<UsageStats> usageStatsList = usm.queryUsageStats(
						UsageStatsManager.INTERVAL_BEST, beginTime, endTime);

				if (usageStatsList != null) {
					// Keyed by last-used time. The last key is the most recent app, and entries
					// with equal times replace one another.
					SortedMap<Long, UsageStats> usageStatsMap = new TreeMap<Long, UsageStats>();
					UsageStats lastUsageStats = null;
					for (UsageStats usageStats : usageStatsList) {
						usageStatsMap.put(usageStats.getLastTimeUsed(),
								usageStats);
					}
					if (usageStatsMap.isEmpty()) {
						return topPackageName;
					}
					lastUsageStats = usageStatsMap
							.get(usageStatsMap.lastKey());
					try {
						topPackageName = lastUsageStats.getPackageName();
						// the last event is only exposed through a hidden field
						Field f = lastUsageStats.getClass().getDeclaredField("mLastEvent");
						// Reads a hidden field through reflection. If this fails, the error is
						// logged and the package name is kept.
						int lastEvent = (int) f.get(lastUsageStats);

						if (UsageEvents.Event.MOVE_TO_BACKGROUND == lastEvent) {
							// An app that moved to the background counts as no foreground app, and
							// the method returns null.
							topPackageName = null;
						}

					} catch (Exception e) {
						AppLog.error(e);
					}
				}

			} catch (Exception e) {
			} catch (Throwable e) {
			}
		} else {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
					.getRunningTasks(1);
			// Leaves the empty string when no task is reported.
			if (runningTaskInfo != null && runningTaskInfo.size() != 0) {
				ActivityManager.RunningTaskInfo info = runningTaskInfo.get(0);
				topPackageName = info.topActivity.getPackageName();
			}
		}
		return topPackageName;
	}

	/**
	 * startMonitor and stopMonitor lock the same instance, so timer is never created and cleared
	 * at once.
	 */
	private synchronized void startMonitor() {
		if (timer != null) {
			AppLog.d(TAG, "startGetForegroundPackage: has started");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				!UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
			AppLog.d(TAG, "startGetForegroundPackage: no permission");
		} else {
			AppLog.d(TAG, "startGetForegroundPackage: start");
			timer = new Timer();
			// No delay, then a period of 1000 ms. The task runs on the Timer's own thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					String realTopPackageName = getTopActivityWithoutCheckPermission(context);

					// Empty and null results are skipped, so a background move posts no event and
					// leaves the previous package in place.
					if (!StringUtils.isEmpty(realTopPackageName) &&
							!realTopPackageName.equals(lastForegroundPackage)) {
						EventBus.getDefault().post(new NamePair(realTopPackageName, lastForegroundPackage));
						lastForegroundPackage = realTopPackageName;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
							StringUtils.isEmpty(realTopPackageName) &&
							!UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
						AppLog.d(TAG, "startGetForegroundPackage: user cancel permission out of APP");
						EventBus.getDefault().post(new PermissionRevokedEvent());
						// Called from inside the timer task: the task finishes this run and the
						// timer is cancelled.
						stopMonitor();
					}
				}
			}, 0, 1000L);
		}
	}

	private synchronized boolean stopMonitor() {
		boolean needMonitorLater = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
			needMonitorLater = true;
			AppLog.d(TAG, "stop foreground monitor");
		}
		return needMonitorLater;
	}

	private boolean shouldMonitor() {
		// Before API 21 no usage permission is needed, so that condition is true there.
		boolean enoughVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? UsageStatsPermissionHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false) : true;
		boolean hasPassword = LockSettings.isPasswordStored(ApplicationEx.getInstance());
		boolean hasLockerApps = LockerAppDao.getLockerAppList().size() > 0;
		return enoughVersion && hasPassword && hasLockerApps;
	}

	@Override
	public void onAppClose() {
		// Only the EventBus registration is removed here.
		EventBus.getDefault().unregister(this);
	}

}
