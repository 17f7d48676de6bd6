package antivirus2018.booster.cleaner.background;

import static antivirus2018.booster.cleaner.TestApps.install;
import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.BatteryMonitor;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.ReceiverManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import de.greenrobot.event.EventBus;

/**
 * A phone fresh from the app's start: the app's singletons outlive a test in the sandbox, bound to an
 * earlier Application and bus, so they are dropped and the ones the start creates (receivers, battery
 * monitor) made again. The apps of src/test/resources/process_table.tsv are installed; the once-a-day
 * marks are cleared. clockAt(hour) moves the phone's time zone so that now is that hour of its day.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackgroundTestBase {
	static final long HOUR = 3600000L;
	static final String GAME = "com.example.game", MUSIC = "com.example.music", NOTES = "com.example.notes";
	private static final String[] SINGLETONS = {"ActiveNotifier.instance", "NotificationHelper.instance",
			"AppScanCache.instance", "ReceiverManager.instance", "BatteryMonitor.instance", "ScreenStateManager.sInstance",
			"BatteryChargeManager.instance", "NetworkDataManager.instance", "SampleManager.sInstance",
			"DateChangeManager.instance", "MemoryCleaner.instance", "BoostAppManager.instance", "InstalledAppManager.instance"};
	private static final String[] DAY_MARKS = {"last_boost_time", "last_battery_save", "last_cpu_much_usage_time",
			"passive_base_time", "last_junk_clean", "last_half_junk_clean", "last_security_scan", "last_cooler_time",
			"last_show_hot_dot_time", "last_pre_scan_junk_notify_time", "last_check_dialog_time", "last_check_notify_time",
			"last_notification_wifi_check_time", "toolbar_boost_action_time", "toolbar_clean_action_time"};

	ApplicationEx app;
	private final TimeZone zone = TimeZone.getDefault();

	@Before public void freshPhone() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// the sampler that an earlier test started is stopped before its managers are dropped
		NetworkDataManager.instance().stopMonitor();
		forget(EventBus.class, "defaultInstance");
		for (String s : SINGLETONS) {
			String[] p = s.split("\\.");
			forget(Class.forName("antivirus2018.booster.cleaner.manager." + p[0]), p[1]);
		}
		for (String key : DAY_MARKS) {
			SettingsStore.setLong(key, 0L);
		}
		SettingsStore.setInt("last_hot_dot_feature", 0);
		antivirus2018.booster.cleaner.activity.MainActivity.isActive = false;
		SettingsStore.setInt("notification_wifi_check_count", 0);
		install(GAME, "Game", 0);
		install(MUSIC, "Music", 0);
		install(NOTES, "Notes", 0);
		ReceiverManager.getInstance();
		BatteryMonitor.getInstance();
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	@After public void restoreClock() {
		TimeZone.setDefault(zone);
	}

	/** Now becomes hour:00 (plus the minutes' drift of the run) of the phone's day. */
	static void clockAt(int hour) {
		long now = System.currentTimeMillis();
		long offset = hour * HOUR - Math.floorMod(now, 24 * HOUR);
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "phone"));
	}

	void battery(int level, int status) throws Exception {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
		app.sendStickyBroadcast(intent);
		final int percent = level;
		waitFor("the battery at " + level + "%", new Callable<Boolean>() {
			public Boolean call() {
				return BatteryMonitor.availBatteryPercent() == percent;
			}
		});
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the UI thread until the condition holds (background work runs on real threads), at most 15 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle(0);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	Notification waitForNotification(final int id) throws Exception {
		waitFor("notification " + id, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications()).getNotification(id) != null;
			}
		});
		return shadowOf(notifications()).getNotification(id);
	}

	/** Waits a little for work that must not post anything. */
	void assertNoNotification(int id) throws Exception {
		Thread.sleep(500);
		idle(0);
		if (shadowOf(notifications()).getNotification(id) != null) {
			fail("notification " + id + " was posted");
		}
	}

	/** The page a tap on the notification opens. */
	static Intent tapTarget(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The notification's own view as the status bar inflates it. */
	View shown(Notification n) {
		return n.contentView.apply(app, new FrameLayout(app));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The alarms now set, by alarm_type: their times. */
	Map<Integer, Long> alarms() {
		Map<Integer, Long> out = new HashMap<>();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			PendingIntent pi = alarm.operation;
			out.put(shadowOf(pi).getSavedIntent().getIntExtra("alarm_type", 0), alarm.getTriggerAtMs());
		}
		return out;
	}
}
