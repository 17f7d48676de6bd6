/*
 * Checks the daily hot dot, which marks the launcher icon with a badge and a home-screen tab with
 * a dot while some feature is unused today. A launcher registered before each test receives the
 * badge broadcasts, and lastBadge reads the latest one back from those Robolectric recorded. Tests
 * move the clock and set settings keys and stored security problems, then either ask HotDotManager
 * which feature it picks and whether it shows, or post a screen-on and wait for the badge.
 */
package antivirus2018.booster.cleaner.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;

import com.avasto.antivirus.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.greenrobot.event.EventBus;

public class HotDotTest extends BackgroundTestBase {
	/**
	 * Broadcast action a launcher listens for to set the icon's badge count; lastBadge picks
	 * recorded broadcasts out by it.
	 */
	private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

	/** The phone's launcher, which shows badge counts sent by broadcast. */
	@Before public void badgingLauncher() {
		// Registering this activity with a MAIN filter in the HOME and DEFAULT categories makes it
		// resolve as the phone's home screen, so a home lookup returns this package.
		ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
		// The receiver in the same package takes the badge action, so a broadcast aimed at it is
		// recorded with its extras.
		ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter(BADGE));
	}

	/**
	 * Returns the count of the most recent badge broadcast, or -1 when none was sent; scanning
	 * from the end lets a later reset to 0 hide an earlier badge of 1.
	 */
	private int lastBadge() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (BADGE.equals(sent.get(i).getAction())) {
				// A badge broadcast without a badge_count extra also reads as -1.
				return sent.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	/** An afternoon screen-on with no junk clean today badges the app, and the home screen opens on the clean tab with its dot. */
	@Test public void afternoonScreenOnBadgesTheJunkFeatureAndTheHomeOpensOnIt() throws Exception {
		// 15:00 lies inside the 13:00 to 22:00 window, so the screen-on may pick a feature.
		clockAt(15);
		// The notifier is created before the event is posted, so it exists to handle it.
		ActiveNotifier.getInstance();
		EventBus.getDefault().post(new ScreenOnEvent());
		waitFor("the hot dot", new Callable<Boolean>() {
			public Boolean call() {
				// Feature 1 is junk, chosen because no junk clean is recorded today.
				return SettingsStore.getInt("last_hot_dot_feature", 0) == 1;
			}
		});
		assertEquals(1, lastBadge());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Page 0 is the clean tab, opened because the stored hot dot feature is junk.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_hotDot_clean).getVisibility());

		// Resetting a feature other than the stored one (16) changes nothing; resetting the stored
		// one (1) clears it and sends a badge count of 0.
		HotDotManager.resetHotDotInfo(16);
		assertEquals(1, SettingsStore.getInt("last_hot_dot_feature", 0));
		HotDotManager.resetHotDotInfo(1);
		assertEquals(0, lastBadge());
		assertEquals(0, SettingsStore.getInt("last_hot_dot_feature", 0));
	}

	/** The dot shows once a day from 13:00 to 22:00, and only while some feature is unused today. */
	@Test public void hotDotShowsOnceADayInTheAfternoonWhileAFeatureIsUnused() {
		clockAt(12);
		assertFalse(HotDotManager.shouldShowHotDot());
		clockAt(23);
		assertFalse(HotDotManager.shouldShowHotDot());
		clockAt(15);
		assertTrue(HotDotManager.shouldShowHotDot());

		long now = System.currentTimeMillis();
		// Four features marked used today still leave the security scan unused, so the dot shows;
		// once the scan is set too, no feature remains and it does not.
		for (String used : new String[] {"last_junk_clean", "last_boost_time", "last_battery_save", "last_cooler_time"}) {
			SettingsStore.setLong(used, now);
		}
		assertTrue(HotDotManager.shouldShowHotDot());
		SettingsStore.setLong("last_security_scan", now);
		assertFalse(HotDotManager.shouldShowHotDot());

		// With the scan unused again, a dot already shown today blocks a second one.
		SettingsStore.setLong("last_security_scan", 0L);
		SettingsStore.setLong("last_show_hot_dot_time", now);
		assertFalse(HotDotManager.shouldShowHotDot());
	}

	/** Junk comes first (unless cleaned, fully or half, today), then a scan when none ran today and no problem waits. */
	@Test public void hotDotPicksJunkThenSecurity() {
		// With nothing recorded today, junk (1) wins.
		assertEquals(1, HotDotManager.getHotDotFeature());
		// A half junk clean counts as junk done, so the choice moves to the security scan (16).
		SettingsStore.setLong("last_half_junk_clean", System.currentTimeMillis());
		assertEquals(16, HotDotManager.getHotDotFeature());
		SecurityProblemInfo problem = new SecurityProblemInfo();
		problem.packageName = GAME;
		// A stored security problem rules out the scan nudge, giving 0; after its removal, a scan
		// recorded today gives 0 as well.
		SecurityProblemDao.addProblemInfo(problem, true);
		assertEquals(0, HotDotManager.getHotDotFeature());
		SecurityProblemDao.removeProblemInfo(problem, true);
		SettingsStore.setLong("last_security_scan", System.currentTimeMillis());
		assertEquals(0, HotDotManager.getHotDotFeature());

		// With no hot dot feature stored, the page is the default_show_page value 1; storing
		// feature 16 makes it page 2.
		SettingsStore.setInt("default_show_page", 1);
		assertEquals(1, HotDotManager.getHotDotFeaturePageInfo());
		SettingsStore.setInt("last_hot_dot_feature", 16);
		assertEquals(2, HotDotManager.getHotDotFeaturePageInfo());
	}
}
