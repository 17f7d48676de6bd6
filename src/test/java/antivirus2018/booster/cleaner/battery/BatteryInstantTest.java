/*
 * Robolectric tests for the real-time drain page. Each test seeds usage time, drain-mark settings
 * and battery broadcasts through the BatteryTestBase helpers, whose freshPhone resets them before
 * every test, and then opens the page. Because the list loads off the UI thread, each test pumps
 * the main looper through waitFor or idle before it reads rows, totals, intents or notifications.
 * The tests check three things: the pinned draining app is listed first, the totals match
 * BatteryStatsManager, and the fast-drain mark is set or expires. Each test destroys its
 * controller at the end.
 */
package antivirus2018.booster.cleaner.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;

import antivirus2018.booster.cleaner.activity.AppDetailActivity;
import antivirus2018.booster.cleaner.activity.BatteryInstantActivity;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;
import com.batterystats.core.BatteryStatsManager;
import com.batterystats.model.RealTimeStatsData;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A phone-sized screen, so the three rows are all on it. */
@Config(qualifiers = "w360dp-h640dp")
public class BatteryInstantTest extends BatteryTestBase {

	/**
	 * Runs the full setup lifecycle, so views exist on return. The parent_type extra marks the
	 * launch as coming from the boost tab.
	 */
	private ActivityController<BatteryInstantActivity> open() {
		Intent fromBoostTab = new Intent(app, BatteryInstantActivity.class).putExtra("parent_type", "实时耗电-主页");
		return Robolectric.buildActivity(BatteryInstantActivity.class, fromBoostTab).setup();
	}

	/** Totals and the list by app follow the statistics; the draining app is pinned on top; a row opens its detail. */
	@Test public void realTimeDrainListsAppsWithTheDrainingOneOnTop() throws Exception {
		// Game was in front for 15 minutes and Notes for 5, so Game holds 15 of the 20 minutes, a
		// 0.75 share. That share is the factor checked on Game's drain later.
		usage(GAME, 20, 5);
		usage(NOTES, 5, 0);
		// Music has no usage, so it is listed only because of this mark. The mark is one minute
		// old, well inside the 30 minutes the last test shows it survives.
		SettingsStore.setString("draining_fast_package_name", MUSIC);
		SettingsStore.setLong("last_drain_fast_time", System.currentTimeMillis() - MINUTE);
		ActivityController<BatteryInstantActivity> controller = open();
		final BatteryInstantActivity page = controller.get();
		final ListView list = page.findViewById(R.id.battery_power_list);
		// Three rows are expected: pinned Music plus the two apps with usage.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 3;
			}
		});
		assertEquals("Music", text(row(list, 0), R.id.id_battery_usage_title));
		// The tag is visible only on the pinned row.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layout_tag).getVisibility());
		assertEquals("Game", text(row(list, 1), R.id.id_battery_usage_title));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.layout_tag).getVisibility());
		assertEquals("Notes", text(row(list, 2), R.id.id_battery_usage_title));
		// While a drain mark is live, the status shows this string rather than the normal one seen
		// in the expiry test.
		assertEquals(app.getString(R.string.battery_save_consumeh), text(page.getWindow().getDecorView(), R.id.tv_status));

		// The level drops from the 80 set in freshPhone to 79, which gives the statistics a
		// nonzero drain. The five idle seconds let the page refresh its totals.
		battery(79, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		idle(5000);
		// The row is fetched after the refresh because row() lays the list out again.
		View gameRow = row(list, 1);
		RealTimeStatsData data = BatteryStatsManager.getInstance(app).getRealTimeStatsData();
		assertTrue(data.totalDrain > 0 && data.totalPower > 0);
		View root = page.getWindow().getDecorView();
		assertEquals(BatteryFormatter.drainFormat(data.totalDrain), text(root, R.id.instant_total_drain_value));
		assertEquals(BatteryFormatter.powerFormat(data.totalPower), text(root, R.id.instant_total_power_value));
		// Game's share is 15 of 20 minutes, so its row shows three quarters of the total drain.
		assertEquals(BatteryFormatter.drainFormat(data.totalDrain * 0.75), text(gameRow, R.id.id_battery_drain));

		gameRow.findViewById(R.id.layout_battery_instant_item).performClick();
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(GAME, detail.getStringExtra("package_name"));
		// Type 1 is the battery detail, the type AppDetailTest shows with only the battery layout
		// visible.
		assertEquals(1, detail.getIntExtra("detail_type", 0));
		controller.destroy();
	}

	/** Fast drain (over 20 % an hour) names the busiest app in a notification and marks it; a steady level does not. */
	@Test public void drainFastAlertNeedsDrainOverTheThreshold() throws Exception {
		// Game is the only app with usage, in front for the last 20 minutes, so it is the app the
		// alert names.
		usage(GAME, 20, 0);
		ActivityController<BatteryInstantActivity> controller = open();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The count is taken first, so notifications posted by the page on opening do not affect
		// the check.
		final int shown = shadowOf(nm).getAllNotifications().size();
		// Ten seconds at a steady 80 % must post nothing and leave the mark empty.
		idle(10000);
		assertEquals(shown, shadowOf(nm).getAllNotifications().size());
		assertEquals("", SettingsStore.getString("draining_fast_package_name", ""));

		// A ten-point drop from 80 % is enough to trigger the fast-drain path.
		battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		idle(5000);
		// The notification may be posted from background work, so the looper is pumped until it
		// appears.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == shown + 1;
			}
		});
		assertEquals(GAME, SettingsStore.getString("draining_fast_package_name", ""));
		controller.destroy();
	}

	/** A drain mark older than 30 minutes is dropped when the page opens. */
	@Test public void drainingMarkExpiresAfterThirtyMinutes() {
		SettingsStore.setString("draining_fast_package_name", MUSIC);
		// At 31 minutes the mark is past the 30-minute limit, so opening the page clears it.
		SettingsStore.setLong("last_drain_fast_time", System.currentTimeMillis() - 31 * MINUTE);
		ActivityController<BatteryInstantActivity> controller = open();
		assertEquals("", SettingsStore.getString("draining_fast_package_name", ""));
		assertEquals(app.getString(R.string.battery_consume_normal), text(controller.get().getWindow().getDecorView(), R.id.tv_status));
		controller.destroy();
	}
}
