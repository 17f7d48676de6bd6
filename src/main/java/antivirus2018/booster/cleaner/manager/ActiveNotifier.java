/*
 * A lazily created singleton that registers itself on the default EventBus and as an app-close
 * listener, and unregisters when the app closes. Its onEventAsync handlers run on EventBus
 * background threads. Most of them send notifications through NotificationHelper after checking
 * timestamps kept in SettingsStore. Screen-on events also fix a once-a-day passive base time, from
 * which the follow-up RTC_WAKEUP alarms are offset by random amounts. All alarms share one
 * broadcast action and differ only in the alarm_type extra, which also serves as the PendingIntent
 * request code.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.RetentionReporter;
import antivirus2018.booster.cleaner.model.event.BatteryInfo;
import antivirus2018.booster.cleaner.model.event.EntryHolder;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.model.event.StringHolder;
import antivirus2018.booster.cleaner.model.event.TimeHolder;
import de.greenrobot.event.EventBus;

public class ActiveNotifier implements ApplicationEx.AppCloseListener {

	private static ActiveNotifier instance = null;
	private static Context appContext = ApplicationEx.getInstance();

	/**
	 * Building the instance registers it with EventBus, so no events reach these handlers before
	 * the first call.
	 */
	public static ActiveNotifier getInstance() {
		if (instance == null) {
			synchronized (ActiveNotifier.class) {
				if (instance == null) {
					instance = new ActiveNotifier();
				}
			}
		}
		return instance;
	}

	public boolean canBatterySave() {
		long lastBatterySaveTime = SettingsStore.getLong("last_battery_save", 0L);
		long passedTime = System.currentTimeMillis() - lastBatterySaveTime;
		// True once more than 30 minutes (1800000 ms) have passed since last_battery_save; the
		// default of 0 makes the gap huge, so it returns true.
		return passedTime > 1800000L;
	}

	private ActiveNotifier() {
		EventBus.getDefault().register(this);
		ApplicationEx.getInstance().addListener(this);
		init();
	}

	private void init() {
		
	}

	/**
	 * The listener passed below ignores its result, so the boost list is requested only for
	 * whatever BoostAppManager does while building it.
	 */
	public void onEventAsync(ScreenOnEvent event) {

		RetentionReporter.reportRetention();


		JunkPreScanManager.getInstance().tryPreScanJunk();

		schedulePassiveBase();

		updateHotDot();
		ServerConfigManager.getInstance().tryRefreshServerConfig();
		BoostAppManager.getInstance().getShouldBoostAppList(false, new BoostAppManager.ResultListener(){

			@Override
			public void OnResultListener(Object object) {
			}


		});


	}

	public void onEventAsync(StringHolder event) {
		String packageName = event.value;
		// Skips the app's own package and system apps; a null value would throw here because
		// equals is called on it.
		if (!packageName.equals(ApplicationEx.getInstance().getPackageName())
				&& !PackageUtils.isSystemApp(packageName)) {
			NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(packageName);
		}
	}

	public void onEventAsync(TimeHolder timeHolder) {
		if (!MainActivity.isActive) {
			// Allows at most one junk check per calendar day. The timestamp is stored before
			// last_junk_clean is read, so a day on which cleaning already happened also uses up
			// that day's slot.
			if (!DateUtil
					.isToday(SettingsStore.getLong("last_pre_scan_junk_notify_time", 0L))) {
				SettingsStore.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());

				if (!DateUtil.isToday(SettingsStore.getLong("last_junk_clean", 0L))) {
					NotificationHelper.getInstance()
							.sendJunkCleanNotification(timeHolder.time);
				}
			}
		}
	}

	public void onEventAsync(BatteryInfo info) {

		int batteryPercent = info.batteryPercent();

		if (batteryPercent <= 30) {
			
			// Example: at 25% with the last low-power notice 3 hours ago and no battery save in
			// the last 30 min, it notifies and stamps the time; 2 h is 7200000 ms.
			if (System.currentTimeMillis() - SettingsStore
					.getLong("notification_time_low_power", 0L) > 7200000L
					&& canBatterySave()) {
				SettingsStore.setLong("notification_time_low_power", System.currentTimeMillis());
				NotificationHelper.getInstance().sendBatteryLowPowerNotification();
			}
		}
	}

	public void onEventAsync(EntryHolder entryHolder) {
		NotificationHelper.getInstance().sendNetWorkOccupantNotification(entryHolder.entry.name);
	}
	
	private void schedulePassiveBase() {
		// Every path below stores a time within today, so later screen-ons on the same day skip
		// scheduling.
		if (!DateUtil.isToday(SettingsStore.getLong("passive_base_time", 0L))) {
			long passiveStart = DateUtil.getTodayZeroTime() + 32400000L;//9am
			long passiveEnd = DateUtil.getTodayZeroTime() + 75600000L;//9pm
			long now = System.currentTimeMillis();
			// After 9pm nothing is scheduled; the day is only marked as done.
			if (now > passiveEnd) {
				SettingsStore.setLong("passive_base_time", now);
			} else {
				long delayTime;
				if (now < passiveStart) {
					// Before 9am the base lands randomly between 9am and noon; at 7am it might be
					// 10:30.
					delayTime = passiveStart + (long) (Math.random() * 3L * DateUtils.HOUR_IN_MILLIS);
				} else {
					// Between 9am and 9pm it lands within the next hour; at 14:00 it falls between
					// 14:00 and 15:00.
					delayTime = now + (long) (Math.random() * DateUtils.HOUR_IN_MILLIS);
				}
				
				SettingsStore.setLong("passive_base_time", delayTime);

				
				AppLog.d("active_notification",
						"passive active base time: " + DateUtil.getTimeString(delayTime));

				// These three read passive_base_time, so it must be stored first.
				scheduleBoostAlarm();
				scheduleBatterySaveAlarm();
				scheduleCpuAlarm();
				// The day's scan results are uploaded at the base time; the second round (type 128)
				// starts five hours after it, once the CPU alarm is due.
				scheduleAlarm(256, delayTime);
				scheduleAlarm(128, delayTime + 5 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}

	private void scheduleAlarm(int alarmType, long alarmTime) {
		AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("antivirus2018.booster.cleaner.action.alarm");
		intent.putExtra("alarm_type", alarmType);
		// Using the type as request code keeps one PendingIntent per type. FLAG_UPDATE_CURRENT
		// refreshes its extras, and set() with an equal PendingIntent replaces any earlier alarm
		// of that type.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				ApplicationEx.getInstance(), alarmType, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		AppLog.d("active_notification", "send alarm " + alarmType + ": " + DateUtil.getTimeString(alarmTime));
	}
	
	private void updateHotDot() {
		if (!MainActivity.isActive) {
			if (HotDotManager.shouldShowHotDot()) {
				int hotDotFeature = HotDotManager.getHotDotFeature();
				// A feature value of 0 is never recorded.
				if (hotDotFeature != 0) {
					HotDotManager.setLastHotDotInfo(hotDotFeature);
				}
			}
		}
	}

	/**
	 * Resets the base to now and reschedules the three offset alarms from it, with no once-per-day
	 * check and no 256 or 128 alarm.
	 */
	public void doSecondPassiveActiveJob() {
		long now = System.currentTimeMillis();
		SettingsStore.setLong("passive_base_time", now);
		AppLog.d("active_notification",
				"second passive active base time: " + DateUtil.getTimeString(now));
		scheduleBoostAlarm();
		scheduleBatterySaveAlarm();
		scheduleCpuAlarm();
	}

	private void scheduleBoostAlarm() {
		long time = SettingsStore.getLong("passive_base_time", 0L);
		// Fires 1 to 2 hours after the base, with no daily guard; base 10:00 with a random value
		// of 0.5 gives 11:30.
		long offset = (long) ((Math.random() + 1) * DateUtils.HOUR_IN_MILLIS);

		long alarmTime = time + offset;

		String timeString = DateUtil.getTimeString(alarmTime);

		AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("antivirus2018.booster.cleaner.action.alarm");
		int alarmType = 16;
		intent.putExtra("alarm_type", alarmType);
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(ApplicationEx.getInstance(), alarmType, intent,
						PendingIntent.FLAG_ONE_SHOT
								| PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		SettingsStore.setLong("notification_time_boost", alarmTime);

		AppLog.d("active_notification", "send boost alarm: " + timeString);
	}

	private void scheduleBatterySaveAlarm() {
		// Skipped if a battery save happened today; otherwise it fires 2 to 3 hours after the
		// base.
		if (!DateUtil.isToday(SettingsStore.getLong("last_battery_save", 0L))) {
			long time = SettingsStore.getLong("passive_base_time", 0L);
			long offset = (long) ((Math.random() + 2) * DateUtils.HOUR_IN_MILLIS);

			long alarmTime = time + offset;

			String timeString = DateUtil.getTimeString(alarmTime);

			AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("antivirus2018.booster.cleaner.action.alarm");
			int alarmType = 32;
			intent.putExtra("alarm_type", alarmType);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					ApplicationEx.getInstance(), alarmType, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			SettingsStore.setLong("one_tap_save_battery_time", alarmTime);

			AppLog.d("active_notification", "send OneTapSaveBattery: " + timeString);
		}
	}

	private void scheduleCpuAlarm() {
		// Skipped if last_cpu_much_usage_time is today; otherwise it fires 4 to 5 hours after the
		// base, before the type 128 alarm at base plus 5 hours.
		if (!DateUtil.isToday(SettingsStore.getLong("last_cpu_much_usage_time", 0L))) {
			long time = SettingsStore.getLong("passive_base_time", 0L);

			long offset = (long) ((Math.random() + 4) * DateUtils.HOUR_IN_MILLIS);

			long alarmTime = time + offset;

			String timeString = DateUtil.getTimeString(alarmTime);

			AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance()
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent("antivirus2018.booster.cleaner.action.alarm");
			int alarmType = 64;
			intent.putExtra("alarm_type", alarmType);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					ApplicationEx.getInstance(), alarmType, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			SettingsStore.setLong("notification_time_cpu_busy", alarmTime);

			AppLog.d("active_notification", "send high cpu alarm: " + timeString);
		}
	}

	@Override
	public void onAppClose() {
		// The instance stays set, so a later getInstance returns this object without registering
		// it again.
		EventBus.getDefault().unregister(this);
	}
}
