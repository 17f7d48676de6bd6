/*
 * Feeds hand-built system intents straight into the app's broadcast receivers and checks what each
 * leaves behind: notifications, stored settings, security problems or events on the bus. Package
 * adds and removals, Wi-Fi connections, the install referrer, and screen and dialog-closing
 * broadcasts are covered, with Robolectric shadows supplying package, connectivity and Wi-Fi
 * state. The new-app check is notification 2048 and the Wi-Fi check notification 8. In the last
 * test the class subscribes itself to the bus and collects what it receives in posted.
 */
package antivirus2018.booster.cleaner.background;

import static antivirus2018.booster.cleaner.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.view.View;

import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.broadcast.ConnectivityReceiver;
import antivirus2018.booster.cleaner.broadcast.InstallRefererReceiver;
import antivirus2018.booster.cleaner.broadcast.PackageChangeReceiver;
import antivirus2018.booster.cleaner.broadcast.ScreenStatusReceiver;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.dao.WifiDao;
import antivirus2018.booster.cleaner.model.event.LongPressFlag;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import de.greenrobot.event.EventBus;

public class ReceiversTest extends BackgroundTestBase {

	/**
	 * Package broadcasts carry the package name in a package: URI as their data, which is where
	 * the receiver reads it from.
	 */
	private static Intent packageIntent(String action, String pkg) {
		return new Intent(action, Uri.parse("package:" + pkg));
	}

	/** A new app: its event, and the security-check notification naming it, whose tap scans that app. */
	@Test public void packageAddedSendsTheNewAppCheck() throws Exception {
		// The notifier is created before the broadcast so it exists to take what the receiver
		// posts.
		ActiveNotifier.getInstance();
		// Flag 0 installs it as a user app labelled Chat; the label is what the notification title
		// names.
		install("com.example.chat", "Chat", 0);
		new PackageChangeReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.chat"));

		View view = shown(waitForNotification(2048));
		assertEquals(Html.fromHtml(app.getString(R.string.notify_app_check_title, "Chat")).toString(), text(view, R.id.tv_title));
		Intent tap = tapTarget(shadowOf(notifications()).getNotification(2048));
		assertEquals(SecurityScanActivity.class.getName(), tap.getComponent().getClassName());
		// Scan type 16 together with package_name limits the scan to the new app.
		assertEquals(16, tap.getIntExtra("scan_type", 0));
		assertEquals("com.example.chat", tap.getStringExtra("package_name"));
	}

	/** A system app or the app itself being added sends nothing. */
	@Test public void packageAddedOfSystemAppOrItselfSendsNothing() throws Exception {
		ActiveNotifier.getInstance();
		// FLAG_SYSTEM marks the dialer as a system app; the second add is the app's own package.
		install("com.android.dialer", "Phone", ApplicationInfo.FLAG_SYSTEM);
		new PackageChangeReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.android.dialer"));
		new PackageChangeReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED, app.getPackageName()));
		// Neither add leads to notification 2048.
		assertNoNotification(2048);
	}

	/** Removing an app drops its stored security problems, and only its own. */
	@Test public void packageRemovedClearsItsProblems() throws Exception {
		AppScanCache.getInstance();
		problem(GAME);
		problem(MUSIC);
		new PackageChangeReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_REMOVED, GAME));
		// The removal finishes asynchronously, so the test polls until exactly one unhandled
		// problem remains.
		waitFor("the game's problem removed", new Callable<Boolean>() {
			public Boolean call() {
				return SecurityProblemDao.getUnHandleProblem().size() == 1;
			}
		});
		assertEquals(MUSIC, SecurityProblemDao.getUnHandleProblem().get(0).packageName);
	}

	/**
	 * Stores one security problem naming pkg, so a removal can be checked per package.
	 */
	private static void problem(String pkg) {
		SecurityProblemInfo info = new SecurityProblemInfo();
		info.packageName = pkg;
		SecurityProblemDao.addProblemInfo(info, true);
	}

	/**
	 * Joins a network: the active network becomes connected Wi-Fi, the Wi-Fi manager reports the
	 * given SSID and BSSID, and a fresh receiver gets the connectivity broadcast carrying that
	 * network info, called directly on this thread.
	 */
	private void connectWifi(String ssid, String bssid) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID(ssid);
		shadowOf(wifi).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		new ConnectivityReceiver().onReceive(app, intent);
	}

	/**
	 * Joining a Wi-Fi network not checked yet sends the Wi-Fi check notification (its tap opens the Wi-Fi
	 * scan); a network already checked sends none, and a day holds three notices at most.
	 */
	@Test public void wifiNotCheckedYetSendsTheCheckNotification() throws Exception {
		// The BSSID is what marks a network as checked; the cache loads it asynchronously, hence
		// the wait before connecting.
		WifiDao.addCheckedWifiInfo("02:00:00:00:00:01", "Home");
		waitFor("the checked networks loaded", new Callable<Boolean>() {
			public Boolean call() {
				return AppScanCache.getInstance().isCheckedWifi("02:00:00:00:00:01");
			}
		});
		connectWifi("Home", "02:00:00:00:00:01");
		// Home is already checked, so no notification 8 appears.
		assertNull(shadowOf(notifications()).getNotification(8));

		// An unchecked BSSID gets the check, with its SSID in the title.
		connectWifi("Cafe Free WiFi", "02:00:00:00:00:02");
		View view = shown(shadowOf(notifications()).getNotification(8));
		assertEquals(Html.fromHtml(app.getString(R.string.notify_wifi_check_title, "Cafe Free WiFi")).toString(), text(view, R.id.tv_title));
		Intent tap = tapTarget(shadowOf(notifications()).getNotification(8));
		assertEquals(SecurityScanActivity.class.getName(), tap.getComponent().getClassName());
		// Scan type 1 opens the Wi-Fi scan.
		assertEquals(1, tap.getIntExtra("scan_type", 0));

		// Airport and Hotel bring the day's count to the limit of 3, so Station sends nothing and
		// notification 8, replaced each time under the same id, still names Hotel.
		connectWifi("Airport", "02:00:00:00:00:03");
		connectWifi("Hotel", "02:00:00:00:00:04");
		assertEquals(3, SettingsStore.getInt("notification_wifi_check_count", 0));
		connectWifi("Station", "02:00:00:00:00:05");
		assertTrue(text(shown(shadowOf(notifications()).getNotification(8)), R.id.tv_title).contains("Hotel"));
	}

	/** The store's referrer leaves the channel and sub-channel the app reports. */
	@Test public void installReferrerStoresTheChannel() {
		// The extra arrives URL-encoded; the stored referrer is the decoded string, and channel
		// and sub_ch are its parameters.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", "utm_source%3Dads%26channel%3Dpartner7%26sub_ch%3Dsummer");
		new InstallRefererReceiver().onReceive(app, intent);
		assertEquals("partner7", SettingsStore.getString("channel", ""));
		assertEquals("summer", SettingsStore.getString("sub_ch", ""));
		assertEquals("utm_source=ads&channel=partner7&sub_ch=summer", SettingsStore.getString("referrer", ""));
	}

	/**
	 * Everything this object receives once registered, in arrival order; a LongPressFlag is kept
	 * as its boolean.
	 */
	final List<Object> posted = new ArrayList<>();

	/**
	 * EventBus of this greenrobot line finds subscriber methods named onEvent and routes each
	 * event by its parameter type.
	 */
	public void onEvent(ScreenOnEvent e) {
		posted.add(e);
	}

	public void onEvent(ScreenOffEvent e) {
		posted.add(e);
	}

	public void onEvent(LongPressFlag e) {
		posted.add(e.longPress);
	}

	/** Screen on and off, and the home and recent-apps keys, reach the screens as bus events. */
	@Test public void screenAndHomeKeysArePostedOnTheBus() {
		// Registration lets the three onEvent methods collect what the receivers post.
		EventBus.getDefault().register(this);
		new ScreenStatusReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		new ScreenStatusReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		// The home and recent-apps keys show up as ACTION_CLOSE_SYSTEM_DIALOGS with these reasons;
		// sendBroadcast hands them to the receiver the app registered for them.
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
		Intent recent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");
		app.sendBroadcast(home);
		app.sendBroadcast(recent);
		// Runs the main looper so the queued broadcasts are delivered before counting.
		idle(0);
		assertEquals(4, posted.size());
		assertTrue(posted.get(0) instanceof ScreenOffEvent);
		assertTrue(posted.get(1) instanceof ScreenOnEvent);
		// homekey posts false and recentapps posts true, in send order.
		assertFalse((Boolean) posted.get(2));
		assertTrue((Boolean) posted.get(3));
	}
}
