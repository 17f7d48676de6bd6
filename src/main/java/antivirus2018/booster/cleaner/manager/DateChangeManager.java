/*
 * Detects a change of day. An hourly task compares today's day-of-year with the value stored under
 * "last_date_check", and on a mismatch it posts NewDayEvent and stores the new day. onAppClose
 * removes the scheduled task.
 */
package antivirus2018.booster.cleaner.manager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.NewDayEvent;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import de.greenrobot.event.EventBus;

public class DateChangeManager implements ApplicationEx.AppCloseListener {

	private static DateChangeManager instance = null;

	private int lastDay;

	public static DateChangeManager getInstance() {
		if (instance == null) {
			synchronized (DateChangeManager.class) {
				if (instance == null) {
					instance = new DateChangeManager();
				}
			}
		}
		return instance;
	}

	private DateChangeManager() {
		// -100 means no day has been stored yet. Today is then used, and stored, so the first run
		// posts no NewDayEvent.
		lastDay = SettingsStore.getInt("last_date_check", -100);

		if (lastDay == -100) {
			lastDay = DateUtil.getTodayDayInYear();
			SettingsStore.setInt("last_date_check", lastDay);
		}
		// No initial delay, then every 3,600,000 ms (one hour), so a new day is seen within about
		// an hour.
		TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 60 * 60 * 1000, dayCheckTask);
	}

	private Runnable dayCheckTask = new Runnable() {

		@Override
		public void run() {
			int nowDay = DateUtil.getTodayDayInYear();
			// Any difference counts, including the year wrap: 365 or 366 on the last day of the
			// year, then 1, posts the event.
			if (nowDay != lastDay) {
				EventBus.getDefault().post(new NewDayEvent());
				SettingsStore.setInt("last_date_check", nowDay);
				lastDay = nowDay;

				AppLog.d("DateManager", "OnNewDayComing: " + nowDay);
			}
		}
	};

	@Override
	public void onAppClose() {
		TaskScheduler.removeScheduledTask(dayCheckTask);
	}

}
