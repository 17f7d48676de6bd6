package antivirus2018.booster.cleaner.boost;

import static antivirus2018.booster.cleaner.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import antivirus2018.booster.cleaner.activity.ShortcutActivity;
import antivirus2018.booster.cleaner.common.ShortcutUtils;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShortcutTest extends PhoneStateTestBase {

	/** Has the app put its boost shortcut on the home screen, as MainActivity does, and taps it. */
	private static ShortcutActivity tapBoostShortcut() {
		Context context = RuntimeEnvironment.getApplication();
		ShortcutUtils.createShortcut(context.getString(R.string.shortcut_boost_name), ShortcutActivity.class.getName(),
				R.drawable.ic_shortcut_boost, "\u5feb\u6377\u65b9\u5f0f-\u52a0\u901f");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		return Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
	}

	/** The shortcut scans, stops the same apps as the boost page, shows the memory boosted, then closes by itself. */
	@Test
	public void boostShortcutStopsTheAppsAndShowsTheResult() throws Exception {
		for (int i = 0; i < 10; i++) {
			install("com.example.idle" + i, "Idle " + i, 0);
		}
		long before = System.currentTimeMillis();
		final ShortcutActivity activity = tapBoostShortcut();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_scan).getVisibility());
		waitUntil("the result", () -> {
			advance(50);
			return SettingsStore.getLong("last_boost_time", 0L) != 0L;
		});

		assertEquals("com.example.notes", stoppedPackage());
		assertTrue(SettingsStore.getLong("last_boost_time", 0L) >= before);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linAdView).getVisibility());
		// three apps stopped: a figure from 2 to 6 percent
		assertTrue(text(activity, R.id.tvAppOptimization), text(activity, R.id.tvAppOptimization).matches("Memory boosted by [2-6]%"));
		advance(3000);
		assertTrue(activity.isFinishing());
	}

	/** Takes one of the scheduler's two threads until release opens. */
	private static void holdSchedulerThread(final CountDownLatch started, final CountDownLatch release) {
		TaskScheduler.schedule(0, () -> {
			started.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Five apps: four icons fly in, then one alone in the last round, and the result still shows. */
	@Test
	public void boostShortcutWithOneIconInTheLastRoundShowsTheResult() throws Exception {
		// Read anew: the cached list may hold an earlier test's apps.
		assertEquals(5, InstalledAppManager.getInstance().getPackageInfoList(true).size());
		// The icon rounds are handed out on the scheduler's threads: both are held, so that the
		// first round plays out in full before the second is handed out.
		CountDownLatch held = new CountDownLatch(2);
		CountDownLatch firstRound = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		holdSchedulerThread(held, firstRound);
		holdSchedulerThread(held, rest);
		assertTrue(held.await(5, TimeUnit.SECONDS));
		final ShortcutActivity activity = tapBoostShortcut();
		waitUntil("the boost", () -> {
			advance(50);
			return activity.findViewById(R.id.layout_scan).getVisibility() == View.INVISIBLE;
		});
		CountDownLatch heldAgain = new CountDownLatch(1);
		holdSchedulerThread(heldAgain, rest);
		firstRound.countDown();
		assertTrue(heldAgain.await(5, TimeUnit.SECONDS));
		advance(1500);
		advance(1500);
		rest.countDown();
		waitUntil("the result", () -> {
			advance(1500);
			return SettingsStore.getLong("last_boost_time", 0L) != 0L;
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linAdView).getVisibility());
	}

	/** Within 30 minutes of the last boost the shortcut stops nothing and says the phone runs at its best. */
	@Test
	public void boostShortcutWithinThirtyMinutesIsAlreadyOptimal() throws Exception {
		long last = System.currentTimeMillis() - 29 * 60 * 1000L;
		SettingsStore.setLong("last_boost_time", last);
		ShortcutActivity activity = tapBoostShortcut();
		assertEquals(activity.getString(R.string.best_performance), text(activity, R.id.tvAppOptimization));
		assertFalse(activity.isFinishing());
		advance(3100);
		assertTrue(activity.isFinishing());
		assertNull(stoppedPackage());
		assertEquals(last, SettingsStore.getLong("last_boost_time", 0L));
	}
}
