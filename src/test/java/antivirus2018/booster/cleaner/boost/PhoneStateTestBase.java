package antivirus2018.booster.cleaner.boost;

import static antivirus2018.booster.cleaner.TestApps.install;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone of these tests: the apps of src/test/resources/process_table.tsv (the table the device's
 * ps/top print) installed with labels, except com.example.gone, which runs but is not installed.
 * com.alarmclock.xtreme is on the app's white list. The stored times and choices start cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneStateTestBase {

	@Before
	public void setUpPhone() {
		install("com.example.game", "Game", 0);
		install("com.example.music", "Music", 0);
		install("com.example.notes", "Notes", 0);
		install("com.alarmclock.xtreme", "Alarm Clock", 0);
		// SettingsStore keeps one preferences object for the whole run, so every test starts from these.
		SettingsStore.setLong("last_boost_time", 0L);
		SettingsStore.setLong(SettingsStore.LAST_COOLER_TIME, 0L);
		SettingsStore.setBoolean("boost_show_main_anim", false);
		SettingsStore.setInt("cpu_sort_type", 0);
		SettingsStore.setString("cpu_high_use_package_name", "");
	}

	/** Runs the main looper until the condition holds (background work posts to it), at most 15 s. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper's clock move on, running what falls due. */
	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** The last app that the boost stopped (killBackgroundProcesses). */
	protected static String stoppedPackage() {
		return shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
