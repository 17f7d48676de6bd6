/*
 * Drives the locker screens through Robolectric. A code is typed or drawn on the lock panel, and
 * the test reads back the panel title, the toasts, the stored LockerSettings and LockerPrefs, and
 * the DAO's list of locked apps. The helpers open, panel, title and panelShown find views by id.
 * The static helpers names and row read the app lists, and LockScreenTest also uses row. Tests
 * that need a password already in place call storePin before opening. The first test expects none
 * to be stored, so its first open shows the set title.
 */
package antivirus2018.booster.cleaner.locker;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.ChildLockerActivity;
import antivirus2018.booster.cleaner.activity.ChildLockerMenuActivity;
import antivirus2018.booster.cleaner.broadcast.PackageChangeReceiver;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.view.dialog.EmailSetDialog;

import com.avasto.antivirus.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.view.PatternView;

/** The locker screen: first password, log-in, the menu, and locking apps from the lists. */
public class AppLockerTest extends LockerTestBase {

	/**
	 * Each call builds and resumes a new activity with an empty intent. What earlier instances
	 * stored stays in place, which the second half of the first test relies on.
	 */
	private ChildLockerActivity open() {
		return Robolectric.buildActivity(ChildLockerActivity.class, new Intent()).setup().get();
	}

	private static View panel(ChildLockerActivity activity) {
		return activity.findViewById(R.id.layout_lock_panel_input);
	}

	private static String title(ChildLockerActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_lock_panel_title)).getText().toString();
	}

	private static boolean panelShown(ChildLockerActivity activity) {
		// Visibility is read from the panel's parent, and isShown is false as soon as any ancestor
		// is hidden. That is why a false result here means the lock panel has been dismissed after
		// a correct code.
		return ((View) panel(activity).getParent()).isShown();
	}

	/**
	 * A new password needs the same code twice, first under the set title and then under the
	 * confirm title. Only after the second entry is the panel hidden and "1234" stored. On a later
	 * visit, a wrong code keeps the panel up and shows the invalid password toast.
	 */
	@Test public void firstVisitSetsPinAndLaterVisitsAskForIt() {
		ChildLockerActivity first = open();
		assertEquals(first.getString(R.string.lock_panel_title_set), title(first));
		press(panel(first), "1234");
		assertEquals(first.getString(R.string.lock_panel_title_confirm), title(first));
		press(panel(first), "1234");
		assertFalse(panelShown(first));
		assertTrue(LockSettings.isPasswordStored(app));
		assertEquals("1234", new LockerSettings(app).password);

		ChildLockerActivity later = open();
		assertEquals(later.getString(R.string.lock_panel_title_login), title(later));
		press(panel(later), "4321");
		assertTrue(panelShown(later));
		assertEquals(later.getString(R.string.locker_invalid_password), ShadowToast.getTextOfLatestToast());
		press(panel(later), "1234");
		assertFalse(panelShown(later));
	}

	/**
	 * A confirmation that differs from the first entry goes back to the set title and stores
	 * nothing.
	 */
	@Test public void differentConfirmationStartsOver() {
		ChildLockerActivity activity = open();
		press(panel(activity), "1234");
		press(panel(activity), "9999");
		assertEquals(activity.getString(R.string.lock_panel_title_set), title(activity));
		assertFalse(LockSettings.isPasswordStored(app));
	}

	/**
	 * After log-in, the right title image starts the menu. There, choosing list position 1 in the
	 * password type dialog finishes the menu with result code 1. Handing that result back shows
	 * the panel again, now holding a PatternView as its first child. The pattern must be drawn
	 * twice before the pattern mode and "0125" are stored.
	 */
	@Test public void menuSwitchesToPatternAndChangesIt() {
		storePin("1234");
		ChildLockerActivity locker = open();
		press(panel(locker), "1234");
		locker.findViewById(R.id.img_right_titile).performClick();
		Intent menuIntent = shadowOf(locker).getNextStartedActivity();
		assertEquals(ChildLockerMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

		ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, menuIntent).setup().get();
		menu.findViewById(R.id.layout_change_password).performClick();
		Dialog types = latestDialog();
		ListView list = (ListView) types.findViewById(R.id.list_of_pwdtype);
		// The dialog's list only has child views after it is laid out, so without this
		// getChildAt(1) would return null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());

		// The menu's result is passed back by hand, because nothing in the test delivers it
		// otherwise.
		shadowOf(locker).receiveResult(menuIntent, 1, null);
		assertTrue(panelShown(locker));
		PatternView pattern = (PatternView) ((android.view.ViewGroup) panel(locker)).getChildAt(0);
		draw(pattern, "0125");
		draw(pattern, "0125");
		assertFalse(panelShown(locker));
		LockerSettings settings = new LockerSettings(app);
		assertEquals(LockerSettings.MODE_PATTERN, settings.mode);
		assertEquals("0125", settings.pattern);
	}

	/**
	 * The menu is opened with no extras. An address without "@" gets the tips2 toast. Two
	 * addresses that differ only in case get the tips3 toast and leave the stored address empty,
	 * so the comparison is case-sensitive. Only an exact valid repeat is stored, and then the menu
	 * finishes.
	 */
	@Test public void menuStoresRecoveryAddressOnlyWhenValidAndRepeated() {
		ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class).setup().get();
		menu.findViewById(R.id.layout_change_email).performClick();
		assertTrue(menu.findViewById(R.id.email_set).isShown());
		EditText first = (EditText) menu.findViewById(R.id.email_set_1st);
		EditText second = (EditText) menu.findViewById(R.id.email_set_2nd);

		first.setText("owner.example.com");
		second.setText("owner.example.com");
		menu.findViewById(R.id.set_security_email_Confirm).performClick();
		assertEquals(menu.getString(R.string.lock_email_dialog_tips2), ShadowToast.getTextOfLatestToast());

		first.setText("owner@example.com");
		second.setText("Owner@example.com");
		menu.findViewById(R.id.set_security_email_Confirm).performClick();
		assertEquals(menu.getString(R.string.lock_email_dialog_tips3), ShadowToast.getTextOfLatestToast());
		assertEquals("", new LockerPrefs(app).getString(R.string.pref_key_lock_emailaddr));

		second.setText("owner@example.com");
		menu.findViewById(R.id.set_security_email_Confirm).performClick();
		assertEquals("owner@example.com", new LockerPrefs(app).getString(R.string.pref_key_lock_emailaddr));
		assertTrue(menu.isFinishing());
	}

	/**
	 * The lists fill in asynchronously, so the test polls until there are 3 other apps and 1
	 * system app, listed by name. Clicking a row's add button locks that app, and a second click
	 * on the same row unlocks it again.
	 */
	@Test public void rowsLockAndUnlockLockedFirstSearchableAndSystemAppAsksForAddress() throws Exception {
		storePin("1234");
		final ChildLockerActivity activity = open();
		press(panel(activity), "1234");
		final ListView others = (ListView) activity.findViewById(R.id.otherappsList);
		final ListView system = (ListView) activity.findViewById(R.id.system_app_list);
		waitFor("the app lists", new Callable<Boolean>() {
			@Override public Boolean call() {
				return others.getAdapter().getCount() == 3 && system.getAdapter().getCount() == 1;
			}
		});
		assertEquals(Arrays.asList("Chat", "Home", "Maps"), names(others));

		row(others, "Maps").findViewById(R.id.addBtn).performClick();
		waitForLocked(MAPS);

		// the search redraws the lists, the locked app first; it ignores case
		EditText search = (EditText) activity.findViewById(R.id.et_app_filter);
		// "a" matches Maps and Chat but not Home. Maps comes first because it is locked.
		search.setText("a");
		assertEquals(Arrays.asList("Maps", "Chat"), names(others));
		// Lower-case "ch" in Chat still matches "CH", which shows that the search ignores case.
		search.setText("CH");
		assertEquals(Arrays.asList("Chat"), names(others));
		// an app removed meanwhile has no name: the search leaves it out
		shadowOf(app.getPackageManager()).deletePackage(HOME);
		new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + HOME)));
		search.setText("h");
		assertEquals(Arrays.asList("Chat"), names(others));
		search.setText("");

		row(others, "Maps").findViewById(R.id.addBtn).performClick();
		waitForLocked();

		// Locking a system app first opens the recovery address dialog. Settings is only expected
		// to be locked after that dialog is answered.
		row(system, "Settings").findViewById(R.id.addBtn).performClick();
		giveRecoveryAddress();
		waitForLocked(SETTINGS);
	}

	/**
	 * With usage access denied, locking a system app starts the usage access settings screen.
	 * Access is granted before the result comes back. Even with RESULT_CANCELED, the test expects
	 * the flow to go on to setting a password, since none is stored yet, and then to ask for the
	 * recovery address before Settings is locked.
	 */
	@Test public void systemAppWaitingForAccessAndPasswordAsksForAddress() throws Exception {
		usageAccess(AppOpsManager.MODE_IGNORED);
		ChildLockerActivity activity = open();
		final ListView system = (ListView) activity.findViewById(R.id.system_app_list);
		waitFor("the system list", new Callable<Boolean>() {
			@Override public Boolean call() {
				return system.getAdapter().getCount() == 1;
			}
		});
		row(system, "Settings").findViewById(R.id.addBtn).performClick();
		Intent accessSettings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", accessSettings.getAction());
		usageAccess(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(accessSettings, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.lock_panel_title_set), title(activity));
		press(panel(activity), "1234");
		press(panel(activity), "1234");

		giveRecoveryAddress();
		waitForLocked(SETTINGS);
	}

	/**
	 * These extras mark a visit from the locker card with the guide dialog and an import list.
	 * Confirming the guide locks both apps before any log-in.
	 */
	@Test public void lockerCardGuideLocksImportedAppsThatLogInKeepsLocked() throws Exception {
		storePin("1234");
		Intent card = new Intent().putExtra("comeFromlockerCard", true).putExtra("main_cardview_open_guide_dialog", true)
				.putStringArrayListExtra("showImportAppList", new ArrayList<String>(Arrays.asList(CHAT, MAPS)));
		ChildLockerActivity activity = Robolectric.buildActivity(ChildLockerActivity.class, card).setup().get();
		latestDialog().findViewById(R.id.btn_locker_guide_confirm).performClick();
		waitFor("the imported apps locked", new Callable<Boolean>() {
			@Override public Boolean call() {
				return LockerAppDao.getLockerAppList().size() == 2;
			}
		});
		// One simulated second of main-looper time lets delayed UI work run before the code is
		// typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		press(panel(activity), "1234");
		assertFalse(panelShown(activity));
		// Queued tasks are drained after log-in. This lets the test check that logging in keeps
		// both imported apps locked, in any order.
		drainTasks();
		assertEquals(new HashSet<String>(Arrays.asList(CHAT, MAPS)), new HashSet<String>(LockerAppDao.getLockerAppList()));
	}

	/** The recovery address dialog is showing; the same address is typed twice and confirmed. */
	private void giveRecoveryAddress() {
		// The cast expects the recovery dialog to be the latest one shown. If some other dialog
		// came later, the cast would fail.
		EmailSetDialog dialog = (EmailSetDialog) latestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.email_set_1st)).setText("owner@example.com");
		((EditText) dialog.findViewById(R.id.email_set_2nd)).setText("owner@example.com");
		dialog.findViewById(R.id.set_security_email_Confirm).performClick();
	}

	private void usageAccess(int mode) {
		// Sets the usage stats app-op in the shadow AppOpsManager for this app's own uid and
		// package. This is what the locker checks before it asks for access.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
	}

	static java.util.List<String> names(ListView list) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A new row is built for each position with no view to reuse. This reads every item in
			// the adapter, not just the rows that are laid out.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.tv_processname)).getText().toString());
		}
		return names;
	}

	static View row(ListView list, String name) {
		// The list is laid out first so its children exist. The row returned is the view actually
		// attached to the list, so clicks on it reach the list's own handlers.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.tv_processname)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(name + " not in the list");
	}
}
