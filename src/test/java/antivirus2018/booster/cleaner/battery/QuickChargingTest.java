package antivirus2018.booster.cleaner.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import antivirus2018.booster.cleaner.activity.QuickChargingActivity;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.manager.BatteryChargeManager;
import antivirus2018.booster.cleaner.manager.ScreenStateManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.ui.charging.ChargingPageView;
import antivirus2018.booster.cleaner.view.ObservableScrollView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class QuickChargingTest extends BatteryTestBase {

	/** What LionWorkService starts: the charge and screen watchers. */
	private void watch(boolean quickCharging) {
		SettingsStore.setBoolean("quick_charging_enable", quickCharging);
		BatteryChargeManager.getInstance();
		ScreenStateManager.getInstance();
	}

	private void plugIn() {
		battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
	}

	private void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(0);
	}

	/** An app with an activity for the intent filter's action and categories, in front as the usage statistics tell. */
	private void inFront(String pkg, String action, String... categories) {
		install(pkg, pkg);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action);
		for (String category : categories) {
			filter.addCategory(category);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		UsageStats stats = new UsageStats();
		stats.mPackageName = pkg;
		stats.mBeginTimeStamp = System.currentTimeMillis() - 1000;
		stats.mLastTimeUsed = stats.mEndTimeStamp = System.currentTimeMillis() - 10;
		stats.mLastEvent = UsageEvents.Event.MOVE_TO_FOREGROUND;
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
				.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
	}

	private QuickChargingActivity opened() {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickChargingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(QuickChargingActivity.class, started).setup().get();
	}

	/** Power connected on a locked phone: level, charging state and time to full; a swipe up from the bottom closes it. */
	@Test public void powerConnectedOpensTheChargingScreenAndSwipeUpClosesIt() {
		watch(true);
		screenOff();
		assertNull(shadowOf(app).getNextStartedActivity());
		plugIn();
		QuickChargingActivity page = opened();
		View root = page.getWindow().getDecorView();
		assertEquals(String.format(app.getString(R.string.format_percent), "50"), text(root, R.id.tv_charging_percent));
		assertEquals(app.getString(R.string.charging_status_charging), text(root, R.id.tv_charging_status));
		// 50 % to go on AC at 1.2 minutes a percent
		assertEquals(String.format(app.getString(R.string.charging_time_left), 1, 0), text(root, R.id.tv_charging_time_left));

		ObservableScrollView scroll = page.findViewById(R.id.layout_scroll);
		float x = scroll.getWidth() / 2f, y = DensityUtil.getScreenHeight() - DensityUtil.dp2Px(20);
		long down = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y - i * DensityUtil.dp2Px(20), 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, y - 10 * DensityUtil.dp2Px(20), 0));
		idle(500);
		assertTrue(page.isFinishing());
	}

	/** Charging while an app is in front opens nothing; the screen going off then opens the charging screen. */
	@Test public void screenOffWhileChargingOpensTheChargingScreen() {
		watch(true);
		plugIn();
		assertNull(shadowOf(app).getNextStartedActivity());
		screenOff();
		opened();
	}

	/** Power connected while the launcher is in front opens the charging screen. */
	@Test public void powerConnectedOnTheHomeScreenOpensTheChargingScreen() {
		watch(true);
		inFront("com.example.launcher", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		plugIn();
		opened();
	}

	/** The screen going off while charging during a call leaves the call in front. */
	@Test public void screenOffDuringACallOpensNothing() {
		watch(true);
		inFront("com.example.dialer", Intent.ACTION_CALL);
		plugIn();
		screenOff();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The menu's disable dialog turns the switch off; after that, power connected and screen off open nothing. */
	@Test public void disablingFromTheMenuStopsTheChargingScreen() {
		watch(false);
		screenOff();
		plugIn();
		assertNull(shadowOf(app).getNextStartedActivity());

		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		SettingsStore.setBoolean("quick_charging_enable", true);
		plugIn();
		QuickChargingActivity page = opened();
		page.findViewById(R.id.iv_charging_menu).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_charging_menu).getVisibility());
		page.findViewById(R.id.tv_charging_disable).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertFalse(SettingsStore.getBoolean("quick_charging_enable", true));
		assertTrue(page.isFinishing());

		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		plugIn();
		screenOff();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A page set up lazily once its view is on screen, as a pager does on selecting it, and asked twice. */
	@Test public void lazyPageAlreadyShownJoinsTheBusAndSetsUpOnce() {
		plugIn();
		QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class).setup().get();
		int receivers = batteryReceivers();
		ChargingPageView page = new ChargingPageView(activity, R.layout.layout_quick_charging_page, true);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(page.getView());
		page.initLazy();
		page.initLazy();
		idle(0);
		assertTrue(EventBus.getDefault().isRegistered(page));
		assertEquals(receivers + 1, batteryReceivers());
	}

	private int batteryReceivers() {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) {
				count++;
			}
		}
		return count;
	}
}
