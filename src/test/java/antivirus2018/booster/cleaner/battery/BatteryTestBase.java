package antivirus2018.booster.cleaner.battery;

import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.TestApps;
import antivirus2018.booster.cleaner.manager.BatteryChargeManager;
import antivirus2018.booster.cleaner.manager.BatteryInstantManager;
import antivirus2018.booster.cleaner.manager.CleanListManager;
import antivirus2018.booster.cleaner.manager.ScreenStateManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.packages.PackageLists;

import com.batterystats.core.BatteryStatsManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone for the battery tests: installed apps, the usage statistics, battery broadcasts. The apps
 * game, music and notes also run in src/test/resources/process_table.tsv (the device `ps`).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BatteryTestBase {
	static final String GAME = "com.example.game", MUSIC = "com.example.music", NOTES = "com.example.notes";
	static final long MINUTE = 60 * 1000L;

	Application app;

	@Before public void freshPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The app's battery singletons outlive a test in the sandbox, bound to an earlier Application:
		// start from none, with the lists ApplicationEx gives (its protection is off: no callback).
		forget(BatteryStatsManager.class, "instance");
		forget(BatteryInstantManager.class, "instance");
		forget(BatteryChargeManager.class, "instance");
		forget(ScreenStateManager.class, "sInstance");
		BatteryStatsManager.getInstance(app).init(PackageLists.safePackages, PackageLists.allPackages, null);
		SettingsStore.setLong("last_battery_save", 0L);
		SettingsStore.setLong("last_drain_fast_time", 0L);
		SettingsStore.setInt("lastChargeStatus", 0);
		SettingsStore.setInt("notification_battery_drain_count", 0);
		SettingsStore.setString("draining_fast_package_name", "");
		SettingsStore.setBoolean("quick_charging_enable", false);
		CleanListManager.pendingCleanSet.clear();
		install(GAME, "Game");
		install(MUSIC, "Music");
		install(NOTES, "Notes");
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
	}

	void install(String pkg, String label) {
		TestApps.install(pkg, label, 0);
		shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF00AA00));
	}

	/** The app was in front from fromMinAgo to toMinAgo. */
	void usage(String pkg, long fromMinAgo, long toMinAgo) {
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		shadowOf(usm).addEvent(pkg, now - fromMinAgo * MINUTE, UsageEvents.Event.MOVE_TO_FOREGROUND);
		shadowOf(usm).addEvent(pkg, now - toMinAgo * MINUTE, UsageEvents.Event.MOVE_TO_BACKGROUND);
	}

	/** The battery broadcast the phone sends (sticky), at 4 V on a 3000 mAh battery. */
	void battery(int level, int status, int plugged) {
		BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
		shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 30000 * level);
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
		app.sendStickyBroadcast(intent);
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the UI thread in 50 ms steps until the condition holds (background work runs on real threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(50);
		}
	}

	/** The on-screen row of adapter position pos, laid out. */
	static View row(ListView list, int pos) {
		idle(20);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
