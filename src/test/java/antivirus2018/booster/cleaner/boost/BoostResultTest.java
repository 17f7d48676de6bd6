package antivirus2018.booster.cleaner.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;

public class BoostResultTest extends PhoneStateTestBase {
	private static final long MB = 1024L * 1024L;

	/** Opens the page as the boost notification does: no list handed over, the page finds the apps. */
	private BoostResultActivity openFromNotification() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = IntentFactory.createActivityStartIntent(context, BoostResultActivity.class);
		intent.putExtra("parent_type", "\u52a0\u901f\u9875\u9762-\u901a\u77e5\u680f");
		intent.putExtra("back_to_main", true);
		return Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
	}

	private static ShadowActivityManager activityManager() {
		return shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
	}

	private static void setMemory(long total, long available) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = total;
		info.availMem = available;
		activityManager().setMemoryInfo(info);
	}

	/**
	 * Running user apps are stopped one by one, less the white-listed one (com.alarmclock.xtreme), the one with no
	 * label (com.example.gone) and the second process of com.example.music; system processes are not user apps.
	 */
	@Test
	public void boostStopsTheRunningUserAppsAndShowsWhatItFreed() throws Exception {
		setMemory(4096 * MB, 1024 * MB);
		// frames (and the posts a pending layout holds back) then run only as the test moves the clock, in steps
		// shorter than the 200 ms between stopped apps, so each one can be seen
		ShadowChoreographer.setPaused(true);
		// the last boost was 31 minutes ago: past the optimal window
		SettingsStore.setLong("last_boost_time", System.currentTimeMillis() - 31 * 60 * 1000L);
		long before = System.currentTimeMillis();
		final BoostResultActivity activity = openFromNotification();
		final String boosting = activity.getString(R.string.boosting);
		// the first of the three is stopped at once, the others 200 ms apart
		waitUntil("the apps to stop", () -> {
			advance(20);
			return !boosting.equals(text(activity, R.id.tv_boost_app_name));
		});
		assertEquals("2", text(activity, R.id.tv_boost_count));
		setMemory(4096 * MB, 1324 * MB);

		final List<String> shown = new ArrayList<>();
		waitUntil("the result", () -> {
			advance(50);
			String name = text(activity, R.id.tv_boost_app_name);
			if (!name.equals(boosting) && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(name))) {
				shown.add(name);
			}
			return activity.findViewById(R.id.layout_des).getVisibility() == View.VISIBLE;
		});

		assertEquals(Arrays.asList("Music", "Game", "Notes"), shown);
		assertEquals("com.example.notes", stoppedPackage());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_boosting).getVisibility());
		assertEquals("300.0MB", text(activity, R.id.tv_result_title));
		assertEquals(activity.getString(R.string.boost_result_stopped, "3"), text(activity, R.id.tv_result_des));
		// stored now, not 31 minutes ago; the app reads Robolectric's clock, which the test moves, so allow a minute
		long boostTime = SettingsStore.getLong("last_boost_time", 0L);
		assertTrue(Math.abs(boostTime - before) < 60 * 1000L);
		assertEquals((4096 - 1324) * 100 / 4096, SettingsStore.getKeepBoostPromotion());
		assertTrue(SettingsStore.getBoolean("boost_show_main_anim", false));
		assertTrue(activity.findViewById(R.id.view_feature_fill_view).getVisibility() == View.VISIBLE
				|| activity.findViewById(R.id.view_ad).getVisibility() == View.VISIBLE);
	}

	/** The boost tab's Boost button tapped at once after start: the page finds the apps that the tab had not yet listed. */
	@Test
	public void theFirstBoostAfterStartStopsTheApps() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
		main.findViewById(R.id.tv_memory_desc).performClick();
		advance(500);
		Intent next = shadowOf(main).getNextStartedActivity();
		final BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class, next).setup().get();
		waitUntil("the result", () -> {
			advance(50);
			return activity.findViewById(R.id.layout_des).getVisibility() == View.VISIBLE;
		});

		assertEquals(activity.getString(R.string.boost_result_stopped, "3"), text(activity, R.id.tv_result_des));
	}

	/** Within 30 minutes of the last boost the page says the phone is already optimal and stops nothing. */
	@Test
	public void aBoostWithinThirtyMinutesIsAlreadyOptimal() throws Exception {
		long last = System.currentTimeMillis() - 29 * 60 * 1000L;
		SettingsStore.setLong("last_boost_time", last);
		BoostResultActivity activity = openFromNotification();
		Thread.sleep(300);
		advance(1000);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_des).getVisibility());
		assertEquals(activity.getString(R.string.optimal_upper), text(activity, R.id.tv_result_title));
		assertEquals(activity.getString(R.string.best_performance), text(activity, R.id.tv_result_des));
		assertNull(stoppedPackage());
		assertEquals(last, SettingsStore.getLong("last_boost_time", 0L));
	}
}
