/*
 * Checks the cover put over a locked app when that app comes to the foreground. A code is entered
 * on the cover, and the test watches for records in IllegalAccessDao, countdown dialogs and the
 * cover being removed. The cover and the records appear asynchronously, so waitForNoCover and
 * waitForRecords poll until the expected state is reached or the wait gives up.
 */
package antivirus2018.booster.cleaner.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.ChildLockerActivity;
import antivirus2018.booster.cleaner.activity.IllegalAccessActivity;
import antivirus2018.booster.cleaner.model.dao.IllegalAccessDao;
import antivirus2018.booster.cleaner.view.dialog.CountdownDialog;

import com.avasto.antivirus.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.view.PatternView;

/** The cover the lock screen lays over a locked app that comes to the foreground. */
public class LockScreenTest extends LockerTestBase {

	private void waitForNoCover() throws Exception {
		waitFor("the cover to go", new Callable<Boolean>() {
			@Override public Boolean call() {
				return cover() == null;
			}
		});
	}

	private void waitForRecords(final int count) throws Exception {
		waitFor(count + " illegal access records", new Callable<Boolean>() {
			@Override public Boolean call() {
				return IllegalAccessDao.getIllegalAccessInfoList().size() == count;
			}
		});
	}

	/**
	 * The lock service starts before the PIN is set and Chat is locked in the locker UI. A wrong
	 * code on the cover leaves the cover in place and adds one record for Chat. That record then
	 * changes the Chat row in the locker list away from the no-access tip, and it shows up in
	 * IllegalAccessActivity, opened here with an empty package name. The right code removes the
	 * cover without adding a record.
	 */
	@Test public void pinSetInLockerCoversLockedAppUntilEnteredAndWrongTryIsRecorded() throws Exception {
		startLockService();
		final ChildLockerActivity locker = Robolectric.buildActivity(ChildLockerActivity.class, new Intent()).setup().get();
		View input = locker.findViewById(R.id.layout_lock_panel_input);
		press(input, "1234");
		press(input, "1234");
		final ListView others = (ListView) locker.findViewById(R.id.otherappsList);
		waitFor("the app list", new Callable<Boolean>() {
			@Override public Boolean call() {
				return others.getAdapter().getCount() == 3;
			}
		});
		AppLockerTest.row(others, "Chat").findViewById(R.id.addBtn).performClick();
		waitForLocked(CHAT);

		bringToForeground(CHAT);
		View cover = waitForCover();
		assertEquals("Chat", ((TextView) cover.findViewById(R.id.tv_app_name)).getText().toString());

		press(cover.findViewById(R.id.passwordView), "0000");
		waitForRecords(1);
		assertEquals(CHAT, IllegalAccessDao.getIllegalAccessInfoList().get(0).packageName);
		assertNotNull(cover());
		String noAccess = locker.getString(R.string.no_illegal_access_tips);
		waitFor("the record in the locker list", new Callable<Boolean>() {
			@Override public Boolean call() {
				View row = AppLockerTest.row(others, "Chat");
				return !noAccess.equals(((TextView) row.findViewById(R.id.tv_illegal_access_count)).getText().toString());
			}
		});

		IllegalAccessActivity records = Robolectric.buildActivity(IllegalAccessActivity.class,
				new Intent().putExtra("package_name", "")).setup().get();
		final ListView list = (ListView) records.findViewById(R.id.lv_illegal_access);
		waitFor("the illegal access list", new Callable<Boolean>() {
			@Override public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Chat", ((TextView) row.findViewById(R.id.tv_app_name)).getText().toString());

		press(cover.findViewById(R.id.passwordView), "1234");
		waitForNoCover();
		assertEquals(1, IllegalAccessDao.getIllegalAccessInfoList().size());
	}

	/**
	 * Three wrong tries show no countdown. The fourth shows a CountdownDialog starting at "5",
	 * with a message formatted from 4 and 5, and the back key does not close it. A fifth wrong try
	 * starts a longer countdown at "7", and all five tries are recorded. Moving another app to the
	 * foreground removes the cover and closes the dialog.
	 */
	@Test public void moreThanThreeWrongTriesStartTheCountdownWhichEndsWithTheCover() throws Exception {
		storePin("1234");
		View cover = coverOverLockedChat();
		for (int i = 0; i < 3; i++) {
			press(cover.findViewById(R.id.passwordView), "0000");
			assertFalse(latestDialog() instanceof CountdownDialog);
		}
		press(cover.findViewById(R.id.passwordView), "0000");
		Dialog countdown = latestDialog();
		assertTrue(countdown instanceof CountdownDialog);
		assertTrue(countdown.isShowing());
		assertEquals("5", ((TextView) countdown.findViewById(R.id.btn_countdown)).getText().toString());
		assertEquals(app.getString(R.string.illegal_access_countdown_message, 4, 5),
				((TextView) countdown.findViewById(R.id.tv_content)).getText().toString());
		countdown.onBackPressed();
		assertTrue(countdown.isShowing());

		press(cover.findViewById(R.id.passwordView), "0000");
		Dialog longer = latestDialog();
		assertEquals("7", ((TextView) longer.findViewById(R.id.btn_countdown)).getText().toString());
		waitForRecords(5);

		bringToForeground(HOME);
		waitForNoCover();
		assertFalse(longer.isShowing());

		// the cover comes back with one keypad, not one more per foreground change
		bringToForeground(CHAT);
		View again = waitForCover();
		// Returning to Chat must give a lock view with one child. Without this check, a new keypad
		// added on each foreground change would go unnoticed.
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.lock_lionlockview)).getChildCount());
	}

	@Test public void patternCoverOpensOnlyForTheSavedPattern() throws Exception {
		// Pattern mode and the pattern are written straight into the preferences instead of being
		// set through the menu.
		new LockerPrefs(app).put(R.string.pref_key_lock_mode, LockerSettings.MODE_PATTERN)
				.putString(R.string.pref_key_lock_pattern, "0125").apply();
		View cover = coverOverLockedChat();
		PatternView pattern = (PatternView) cover.findViewById(R.id.passwordPatternView);
		draw(pattern, "0124");
		assertEquals("the wrong pattern stays shown", "0124", pattern.getPatternString());
		waitForRecords(1);
		assertNotNull(cover());
		// A wrong pattern stays on screen until one simulated second passes, and after that it is
		// cleared. Only the saved pattern removes the cover.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", pattern.getPatternString());
		draw(pattern, "0125");
		waitForNoCover();
		assertNull(cover());
	}
}
