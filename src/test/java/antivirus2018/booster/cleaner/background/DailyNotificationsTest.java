package antivirus2018.booster.cleaner.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.text.Html;

import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.broadcast.AlarmReceiver;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.model.event.TimeHolder;

import com.avasto.antivirus.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import de.greenrobot.event.EventBus;

public class DailyNotificationsTest extends BackgroundTestBase {

	private void alarm(int type) {
		new AlarmReceiver().onReceive(app, new Intent("antivirus2018.booster.cleaner.action.alarm").putExtra("alarm_type", type));
	}

	private static void assertWithin(long at, long from, long to) {
		assertTrue(DateUtil.getTimeString(at) + " not in " + DateUtil.getTimeString(from) + " - " + DateUtil.getTimeString(to),
				at >= from && at <= to);
	}

	/** Turns the screen on and waits until the day's base time is settled. */
	private long screenOn() throws Exception {
		ActiveNotifier.getInstance();
		EventBus.getDefault().post(new ScreenOnEvent());
		waitFor("the day's base time", new Callable<Boolean>() {
			public Boolean call() {
				return DateUtil.isToday(SettingsStore.getLong("passive_base_time", 0L)) && alarms().size() >= 5;
			}
		});
		return SettingsStore.getLong("passive_base_time", 0L);
	}

	/**
	 * The first screen-on of the day, at 10:00, sets the base within the hour and from it the day's alarms:
	 * the upload at the base, boost 1-2 h, battery save 2-3 h, CPU 4-5 h and the second round 5 h after it.
	 * Another screen-on that day schedules nothing more.
	 */
	@Test public void firstScreenOnOfTheDaySchedulesTheAlarms() throws Exception {
		clockAt(10);
		long now = System.currentTimeMillis();
		long base = screenOn();
		assertWithin(base, now, now + HOUR);
		Map<Integer, Long> alarms = alarms();
		assertEquals(base, (long) alarms.get(256));
		assertWithin(alarms.get(16), base + HOUR, base + 2 * HOUR);
		assertWithin(alarms.get(32), base + 2 * HOUR, base + 3 * HOUR);
		assertWithin(alarms.get(64), base + 4 * HOUR, base + 5 * HOUR);
		assertEquals(base + 5 * HOUR, (long) alarms.get(128));

		SettingsStore.setLong("last_cpu_much_usage_time", 0L);
		EventBus.getDefault().post(new ScreenOnEvent());
		Thread.sleep(1000);
		assertEquals(base, SettingsStore.getLong("passive_base_time", 0L));
		assertEquals(alarms, alarms());
	}

	/** Before 9:00 the base falls between 9:00 and 12:00; after 21:00 the day is marked done with no alarms. */
	@Test public void baseTimeFollowsTheHourOfTheScreenOn() throws Exception {
		clockAt(7);
		long base = screenOn();
		long nine = DateUtil.getTodayZeroTime() + 9 * HOUR;
		assertWithin(base, nine, nine + 3 * HOUR);

		clockAt(22);
		long now = System.currentTimeMillis();
		Map<Integer, Long> before = alarms();
		SettingsStore.setLong("passive_base_time", 0L);
		EventBus.getDefault().post(new ScreenOnEvent());
		waitFor("the day marked done", new Callable<Boolean>() {
			public Boolean call() {
				return SettingsStore.getLong("passive_base_time", 0L) != 0L;
			}
		});
		assertWithin(SettingsStore.getLong("passive_base_time", 0L), now, System.currentTimeMillis());
		assertEquals(before, alarms());
	}

	/** The second round takes now as its base: boost 1-2 h, CPU 4-5 h, and no battery alarm on a day already saved. */
	@Test public void secondRoundAlarmSchedulesFromNow() {
		SettingsStore.setLong("last_battery_save", System.currentTimeMillis());
		long now = System.currentTimeMillis();
		alarm(128);
		Map<Integer, Long> alarms = alarms();
		assertWithin(SettingsStore.getLong("passive_base_time", 0L), now, System.currentTimeMillis());
		assertWithin(alarms.get(16), now + HOUR, System.currentTimeMillis() + 2 * HOUR);
		assertWithin(alarms.get(64), now + 4 * HOUR, System.currentTimeMillis() + 5 * HOUR);
		assertFalse(alarms.containsKey(32));
	}

	/** The boost alarm names the apps using memory (five at least) and opens the boost page; not on a day already boosted. */
	@Test public void boostAlarmSendsTheBoostNotification() throws Exception {
		alarm(16);
		Notification n = waitForNotification(16);
		int apps = Math.max(5, MemoryCleaner.getInstance().getCanCleanList(true, true).size());
		assertEquals(Html.fromHtml(app.getString(R.string.notify_boost_content, NumberFormatUtil.formatLocaleInteger(apps))).toString(),
				text(shown(n), R.id.tv_content));
		Intent tap = tapTarget(n);
		assertEquals(BoostResultActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("back_to_main", false));

		notifications().cancelAll();
		SettingsStore.setLong("last_boost_time", System.currentTimeMillis());
		alarm(16);
		assertNoNotification(16);
	}

	/** The battery alarm sends the one-tap save notice, opening the battery save page. */
	@Test public void batteryAlarmSendsTheOneTapSave() throws Exception {
		alarm(32);
		Notification n = waitForNotification(32);
		assertEquals(app.getString(R.string.notify_save_battery_content), text(shown(n), R.id.tv_notification_content));
		assertEquals(BatterySaveActivity.class.getName(), tapTarget(n).getComponent().getClassName());
	}

	/** The CPU alarm names the installed app using the most memory (the game; music counts by its last process, the small :remote one) and opens the CPU list. */
	@Test public void cpuAlarmNamesTheBusiestApp() throws Exception {
		alarm(64);
		Notification n = waitForNotification(16384);
		assertEquals(Html.fromHtml(app.getString(R.string.notify_cpu_harmful_app_tips, "Game")).toString(),
				text(shown(n), R.id.tv_content));
		assertEquals(CpuUsageListActivity.class.getName(), tapTarget(n).getComponent().getClassName());
		assertEquals(GAME, SettingsStore.getString("cpu_high_use_package_name", ""));
		assertTrue(DateUtil.isToday(SettingsStore.getLong("last_cpu_much_usage_time", 0L)));
	}

	/** The pre-scan's junk is announced once a day, unless junk was cleaned today. */
	@Test public void junkFoundByThePreScanIsAnnouncedOnceADay() throws Exception {
		ActiveNotifier.getInstance();
		EventBus.getDefault().post(new TimeHolder(50L * 1024 * 1024));
		Notification n = waitForNotification(8192);
		assertEquals(Html.fromHtml(app.getString(R.string.notify_junk_pre_scan,
				NumberFormatUtil.formatFileSize(app, 50L * 1024 * 1024, true, new String[0]))).toString(), text(shown(n), R.id.tv_title));
		assertEquals(JunkCleanActivity.class.getName(), tapTarget(n).getComponent().getClassName());

		notifications().cancelAll();
		EventBus.getDefault().post(new TimeHolder(80L * 1024 * 1024));
		assertNoNotification(8192);
	}
}
