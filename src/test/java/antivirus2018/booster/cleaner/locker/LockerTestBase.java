/*
 * Sets up a simulated phone for the locker tests and gives them helpers to drive it. phone() runs
 * before each test: it grants usage access, installs four launchable apps, resets the
 * installed-app singleton and puts HOME in the foreground. resetSingletons() runs after each test:
 * it cancels the monitor's timer, then resets the monitor, the lock screen, the event bus, the
 * prefs context and the static lock settings. A test usually stores a PIN or pattern and calls
 * coverOverLockedChat(), which locks CHAT, starts the service and brings CHAT forward, then drives
 * the returned cover with press() or draw(). waitFor() is where queued tasks and the main looper
 * move forward until a state appears; it fails after ten seconds.
 */
package antivirus2018.booster.cleaner.locker;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static antivirus2018.booster.cleaner.TestState.forget;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import antivirus2018.booster.cleaner.TestApps;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.manager.ForegroundAppMonitor;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.manager.LockScreen;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.view.PatternView;

/**
 * The phone for the locker tests: the real ApplicationEx, usage access granted through app ops, a
 * few launchable apps, the foreground app given by usage statistics, and helpers to press keys and
 * draw patterns. The app's singletons and its event bus are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LockerTestBase {
	/**
	 * Package names installed in phone(); only SETTINGS is installed with FLAG_SYSTEM.
	 */
	static final String CHAT = "com.example.chat";
	static final String MAPS = "com.example.maps";
	static final String SETTINGS = "com.android.settings";
	static final String HOME = "com.example.home";

	ApplicationEx app;
	/**
	 * Fake time stamp for usage statistics. It starts at wall-clock time in phone() and goes up by
	 * one on each bringToForeground() call, so each later event ends strictly after the one
	 * before.
	 */
	private long usageClock;

	@Before public void phone() {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// Sets the OPSTR_GET_USAGE_STATS op to MODE_ALLOWED for this app's uid and package, which
		// is the grant a usage-access check reads.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		install(CHAT, "Chat", false);
		install(MAPS, "Maps", false);
		install(SETTINGS, "Settings", true);
		install(HOME, "Home", false);
		try {
			// a new process would read the installed apps afresh, not keep an earlier test's list
			forget(InstalledAppManager.class, "instance");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The usage clock starts from now and HOME becomes the first foreground app, so each test
		// starts with HOME in front.
		usageClock = System.currentTimeMillis();
		bringToForeground(HOME);
	}

	@After public void resetSingletons() throws Exception {
		// The monitor's java.util.Timer is cancelled before its singleton is reset; until
		// cancelled, its thread keeps running scheduled tasks into the next test.
		Object monitor = staticField(ForegroundAppMonitor.class, "instance").get(null);
		if (monitor != null) {
			Field timer = ForegroundAppMonitor.class.getDeclaredField("timer");
			timer.setAccessible(true);
			if (timer.get(monitor) != null) {
				((Timer) timer.get(monitor)).cancel();
			}
		}
		forget(ForegroundAppMonitor.class, "instance");
		forget(LockScreen.class, "instance");
		forget(EventBus.class, "defaultInstance");
		forget(LockerPrefs.class, "appContext");
		// LockSettings keeps these in static fields, so they are set back to DIGITS4 and unchanged
		// here; otherwise a test that switched input type would leak into the next.
		LockSettings.inputType = LockSettings.PasswordInputType.DIGITS4;
		LockSettings.inputChanged = false;
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, not inherited ones, and
	 * throws NoSuchFieldException when the name is absent.
	 */
	private static Field staticField(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	void install(String pkg, String label, boolean system) {
		TestApps.install(pkg, label, system ? ApplicationInfo.FLAG_SYSTEM : 0);
		// Each app gets one activity named pkg + ".Main" with a MAIN/LAUNCHER filter, so launcher
		// queries of the package manager return it; for CHAT that is com.example.chat.Main.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Records a move-to-foreground event of the package in its usage statistics, as the system does. */
	void bringToForeground(String pkg) {
		UsageStats stats = new UsageStats();
		stats.mPackageName = pkg;
		stats.mBeginTimeStamp = usageClock;
		// Each call moves the clock by one. With usageClock at 1000, the stats begin at 1000 and
		// end and are last used at 1001, so the most recent call carries the latest time stamps.
		stats.mLastTimeUsed = stats.mEndTimeStamp = ++usageClock;
		stats.mLastEvent = UsageEvents.Event.MOVE_TO_FOREGROUND;
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
				.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
	}

	/** Stores a PIN where LockSettings keeps it. */
	void storePin(String pin) {
		// The lock mode is stored as number together with the password in one apply(), so the
		// stored PIN matches the mode it is read in.
		new LockerPrefs(app).put(R.string.pref_key_lock_mode, LockerSettings.MODE_NUMBER)
				.putString(R.string.pref_key_lock_password, pin).apply();
	}

	/** Runs the main looper (a little of its clock too, for layout) until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Ten-second limit measured with nanoTime, which wall-clock changes don't affect.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// The condition is checked before the first round, so a condition that already holds
		// returns without running anything.
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each round runs queued background tasks, advances the main looper's simulated clock
			// by 10 ms so delayed posts and layout run, then sleeps 10 ms of real time so other
			// threads, such as the monitor's Timer, can progress.
			drainTasks();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Waits until exactly these packages are locked in the database. */
	static void waitForLocked(String... packages) throws Exception {
		// List.equals is order-sensitive, so the DAO list must hold exactly these packages in this
		// order; a call with no arguments waits for an empty list.
		final java.util.List<String> expected = java.util.Arrays.asList(packages);
		waitFor("locked " + expected, new Callable<Boolean>() {
			@Override public Boolean call() {
				return LockerAppDao.getLockerAppList().equals(expected);
			}
		});
	}

	/** Presses the keypad's digit keys one after the other. */
	static void press(View keypad, String digits) {
		// Each digit's button is looked up afresh by its text; if no button has that text, findKey
		// returns null and performClick() throws NullPointerException.
		for (char c : digits.toCharArray()) {
			findKey(keypad, String.valueOf(c)).performClick();
		}
		// One idle after all the digits, so work posted by the clicks runs before the caller
		// checks the result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the label; contentEquals
	 * compares the CharSequence content, so styled text still matches.
	 */
	private static Button findKey(View view, String label) {
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button key = findKey(((ViewGroup) view).getChildAt(i), label);
				if (key != null) {
					return key;
				}
			}
		}
		return null;
	}

	/** Drags a finger over the cells (0-8, row by row) of the 3x3 pattern. */
	static void draw(PatternView view, String cells) {
		// A view not yet laid out has zero size and every cell would map to one point, so it is
		// first measured and laid out at exactly 600x600.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 600, 600);
		}
		// Cells are squares of a third of the shorter side, centred in the view. At 600x600 the
		// side is 200 and both margins are 0, so cell 5 (row 1, column 2) is touched at (500,
		// 300).
		float side = Math.min(view.getWidth(), view.getHeight()) / 3f;
		float left = (view.getWidth() - 3 * side) / 2, top = (view.getHeight() - 3 * side) / 2;
		// All events share one time stamp. The first cell sends ACTION_DOWN, the later cells
		// ACTION_MOVE, and an ACTION_UP at the last cell ends the gesture. A one-cell pattern gets
		// DOWN then UP; an empty string sends nothing.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length(); i++) {
			// Subtracting '0' turns a digit character such as '7' into 7; only 0-8 fall inside the
			// grid.
			int cell = cells.charAt(i) - '0';
			float x = left + (cell % 3 + 0.5f) * side, y = top + (cell / 3 + 0.5f) * side;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length() - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	View waitForCover() throws Exception {
		waitFor("the cover", new Callable<Boolean>() {
			@Override public Boolean call() {
				return cover() != null;
			}
		});
		return cover();
	}

	/** A locked app's cover, with the PIN or pattern stored beforehand. */
	View coverOverLockedChat() throws Exception {
		// The DAO write is queued, so waitForLocked blocks until the list holds only CHAT before
		// the service starts; then CHAT's move to the foreground is recorded and the test waits
		// for the cover window.
		LockerAppDao.addLockerApp(CHAT);
		waitForLocked(CHAT);
		startLockService();
		bringToForeground(CHAT);
		return waitForCover();
	}

	/** The lock screen's cover, if it lies over the screen now. */
	View cover() {
		// Scans the windows added through the window manager and returns the first root whose tree
		// holds the lock view id; null means no cover is shown.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view.findViewById(R.id.lock_lionlockview) != null) {
				return view;
			}
		}
		return null;
	}

	/** Starts the background service, which creates the lock screen and the foreground monitor. */
	void startLockService() throws Exception {
		// Only create() runs on the service. The wait covers the lock screen and monitor
		// singletons whether they are made inside create() or in tasks it queues.
		org.robolectric.Robolectric.buildService(antivirus2018.booster.cleaner.service.LionWorkService.class).create();
		waitFor("lock screen and monitor", new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				return staticField(LockScreen.class, "instance").get(null) != null
						&& staticField(ForegroundAppMonitor.class, "instance").get(null) != null;
			}
		});
	}

	static Dialog latestDialog() {
		// Idles the main looper first so a posted show() has happened; ShadowDialog returns null
		// when no dialog has been shown.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}
}
