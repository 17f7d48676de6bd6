/*
 * Tests for the battery save page. The tests cover listing running apps by share, stopping the
 * ticked ones and keeping the unticked ones for the next visit, and finishing while ticked rows
 * are scrolled away. They also cover stopping the scanning dots when the user leaves early, and
 * skipping straight to the result page within 30 minutes of a save. Saved state is shared through
 * the SettingsStore key last_battery_save and CleanListManager.pendingCleanSet, both reset in
 * freshPhone. List loading runs on TaskScheduler's pool, so tests pump the looper with waitFor.
 */
package antivirus2018.booster.cleaner.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.TestState;
import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BatterySaveResultActivity;
import antivirus2018.booster.cleaner.broadcast.BatteryActionReceiver;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.manager.CleanListManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BatterySaveTest extends BatteryTestBase {

	/** The toolbar's button: running apps by share, untick one, Stop, result page; the next visit lists the kept app. */
	@Test public void toolbarSaveStopsTickedAppsAndKeepsTheOthers() throws Exception {
		// Game, Music and Notes get 60, 30 and 10 minutes of foreground time, which gives shares
		// of 0.6, 0.3 and 0.1.
		usage(GAME, 100, 40);
		usage(MUSIC, 40, 10);
		usage(NOTES, 10, 0);
		// The receiver starts the save page from the application context. Its intent is taken from
		// the application shadow and used to build the page.
		new BatteryActionReceiver().onReceive(app, new Intent());
		final BatterySaveActivity page = Robolectric.buildActivity(BatterySaveActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		final ListView list = page.findViewById(R.id.battery_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 3;
			}
		});
		assertEquals("Game", text(row(list, 0), R.id.app_item_name));
		// The percent is shown with a leading space.
		assertEquals(" " + BatteryFormatter.percentFormat(0.6), text(row(list, 0), R.id.consume_value));
		assertEquals("Music", text(row(list, 1), R.id.app_item_name));
		assertEquals("Notes", text(row(list, 2), R.id.app_item_name));
		assertEquals(" " + BatteryFormatter.percentFormat(0.1), text(row(list, 2), R.id.consume_value));

		// Clicking a row toggles its checkbox, so Notes ends up unticked while Game and Music stay
		// ticked.
		row(list, 2).findViewById(R.id.linear_layout_app_item).performClick();
		assertFalse(((CheckBox) row(list, 2).findViewById(R.id.app_item_check)).isChecked());
		// The time taken before Stop bounds from below the save time the page records.
		long before = System.currentTimeMillis();
		page.findViewById(R.id.stop_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.isFinishing();
			}
		});

		Intent result = shadowOf(page).getNextStartedActivity();
		assertEquals(BatterySaveResultActivity.class.getName(), result.getComponent().getClassName());
		long gained = result.getLongExtra("intent_data", 0);
		// The intent_data extra carries the time gained. It is shown on the result page with the
		// minute unit.
		assertTrue(gained == 1 || gained == 2);
		assertTrue(SettingsStore.getLong("last_battery_save", 0) >= before);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Music, the lower of the two ticked rows, is the last package the activity manager shadow
		// recorded as stopped.
		assertEquals(MUSIC, shadowOf(am).getBackgroundPackage());
		// Only the unticked app is kept in the pending set.
		assertEquals(1, CleanListManager.pendingCleanSet.size());
		assertEquals(NOTES, CleanListManager.pendingCleanSet.iterator().next().name);

		BatterySaveResultActivity resultPage = Robolectric.buildActivity(BatterySaveResultActivity.class, result).setup().get();
		assertTrue(text(resultPage.getWindow().getDecorView(), R.id.tv_extend_value).endsWith(app.getString(R.string.minute)));

		// Within the 30 minutes the kept app is listed at once, ticked.
		BatterySaveActivity again = Robolectric.buildActivity(BatterySaveActivity.class, new Intent(app, BatterySaveActivity.class)).setup().get();
		// The kept app comes from pendingCleanSet, so the page neither waits for a scan nor
		// finishes early.
		ListView keptList = again.findViewById(R.id.battery_list);
		assertFalse(again.isFinishing());
		assertEquals(1, keptList.getCount());
		assertEquals("Notes", text(row(keptList, 0), R.id.app_item_name));
		assertTrue(((CheckBox) row(keptList, 0).findViewById(R.id.app_item_check)).isChecked());
	}

	/** Rows are children by screen index: with the list scrolled, ticked rows off screen must not stop the page. */
	@Test public void stopFinishesWithTickedRowsScrolledOffScreen() throws Exception {
		// Twenty bare items, passed through the app_list extra, make a list longer than the 640dp
		// screen.
		ArrayList<ConfigItem> apps = new ArrayList<ConfigItem>();
		for (int i = 0; i < 20; i++) {
			ConfigItem item = new ConfigItem();
			item.name = "com.example.app" + i;
			apps.add(item);
		}
		Intent fromBoostTab = new Intent(app, BatterySaveActivity.class).putExtra("app_list", apps);
		final BatterySaveActivity page = Robolectric.buildActivity(BatterySaveActivity.class, fromBoostTab).setup().get();
		final ListView list = page.findViewById(R.id.battery_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 20;
			}
		});
		// Selecting position 10 scrolls the list, so rows at both ends are off screen and have no
		// child view.
		list.setSelection(10);
		idle(100);
		assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() < 19);
		// Stop must still finish the page and open the result page, even though some ticked
		// positions have no row on screen.
		page.findViewById(R.id.stop_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.isFinishing();
			}
		});
		assertEquals(BatterySaveResultActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** Leaving before the app list has loaded stops the scanning dots. */
	@Test public void leavingBeforeTheListLoadsStopsTheDots() throws Exception {
		// The list loads on the background pool: its four threads are held until the page is gone.
		final CountDownLatch left = new CountDownLatch(1);
		// Each task blocks one pool thread on the latch.
		for (int i = 0; i < 4; i++) {
			TaskScheduler.run(new Runnable() {
				public void run() {
					try {
						// The wait is bounded at ten seconds, so the threads are freed even if the
						// latch is never counted down.
						left.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		ActivityController<BatterySaveActivity> page = Robolectric.buildActivity(BatterySaveActivity.class, new Intent(app, BatterySaveActivity.class)).setup();
		// The page is taken through back, pause, stop and destroy before its list has had a thread
		// to load on.
		page.get().onBackPressed();
		page.pause().stop().destroy();
		// The held threads are released only after the page is destroyed. drainTasks then runs the
		// queued load.
		left.countDown();
		TestState.drainTasks();
		idle(0);
		TextView advice = page.get().findViewById(R.id.tv_advice);
		// The advice text is cleared, so any later animation step would write into it. After a
		// second of real time and an idle looper, it must still be empty.
		advice.setText("");
		Thread.sleep(1000);
		idle(0);
		assertEquals("", advice.getText().toString());
	}

	/** Nothing kept and a save under 30 minutes ago: the result page opens at once with nothing gained. */
	@Test public void saveWithinThirtyMinutesShowsTheResultAtOnce() {
		// 29 minutes is inside the 30-minute window, so with nothing in pendingCleanSet the page
		// finishes at once and reports 0 gained.
		SettingsStore.setLong("last_battery_save", System.currentTimeMillis() - 29 * MINUTE);
		BatterySaveActivity page = Robolectric.buildActivity(BatterySaveActivity.class, new Intent(app, BatterySaveActivity.class)).setup().get();
		assertTrue(page.isFinishing());
		Intent result = shadowOf(page).getNextStartedActivity();
		assertEquals(BatterySaveResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(0, result.getLongExtra("intent_data", -1));

		// At 31 minutes the window has passed, so the page stays open and starts nothing.
		SettingsStore.setLong("last_battery_save", System.currentTimeMillis() - 31 * MINUTE);
		page = Robolectric.buildActivity(BatterySaveActivity.class, new Intent(app, BatterySaveActivity.class)).setup().get();
		assertFalse(page.isFinishing());
		assertEquals(null, shadowOf(page).getNextStartedActivity());
	}
}
