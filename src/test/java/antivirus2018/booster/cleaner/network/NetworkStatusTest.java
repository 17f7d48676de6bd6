/*
 * Drives the network page, its app detail page and the boost tab's network card with simulated
 * traffic and connectivity. setUp() resets the NetworkDataManager singleton and the stored
 * high-use flag and subscribes the test to EventBus, so each AppGroup the manager posts after a
 * sample lands in samples. tearDown() unsubscribes, stops the monitor and clears PhoneTraffic.
 * traffic() runs the monitor over two samples with the counters raised between them, which
 * produces the per-second speeds the pages show. Other tests post AppGroup events directly, or
 * call NetworkChangeReceiver to set the network name shown.
 */
package antivirus2018.booster.cleaner.network;

import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.AppDetailActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.broadcast.NetworkChangeReceiver;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.SpeedFormatUtils;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.pojo.SelectableItem;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The network page. On this phone (API 35) the sampler reads TrafficStats for this app's own uid; other
 * apps' counters come from /proc/uid_stat, which the host has not. The traffic is given through PhoneTraffic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTraffic.class)
public class NetworkStatusTest {
	/**
	 * Milliseconds in one minute, used for the high-use time stamps.
	 */
	private static final long MINUTE = 60 * 1000L;
	private Application app;
	private int uid;
	/**
	 * Cumulative byte counters given to PhoneTraffic. traffic() only raises them, and they carry
	 * over between its calls within one test, so each new sample still sees growth from the
	 * previous one.
	 */
	private long rx = 1000000, tx = 200000;
	/**
	 * onEvent may run on the thread that posts the sample while the test thread polls size(), so a
	 * copy-on-write list is used.
	 */
	private final List<AppGroup> samples = new CopyOnWriteArrayList<>();

	@Before public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		uid = app.getApplicationInfo().uid;
		// The manager outlives a test in the sandbox: start from a new one, as a new process would.
		forget(NetworkDataManager.class, "instance");
		// Clears the high-use package and its time so no flag left from an earlier test marks a
		// row red.
		SettingsStore.setString("network_high_use_package_name", "");
		SettingsStore.setLong("last_high_network_use_time", 0L);
		// The default bus is not reset by this class, so tearDown() must unregister or this
		// instance would keep receiving events.
		EventBus.getDefault().register(this);
	}

	@After public void tearDown() {
		EventBus.getDefault().unregister(this);
		NetworkDataManager.instance().stopMonitor();
		PhoneTraffic.clear();
	}

	/** What NetworkDataManager posts after each sample. */
	public void onEvent(AppGroup group) {
		samples.add(group);
	}

	/**
	 * The monitor as LionWorkService starts it: one sample sets the counters' base, then this app moves
	 * downPerSecond and upPerSecond over the sampler's 3 s until the next sample, after which it stops.
	 */
	private void traffic(long downPerSecond, long upPerSecond) throws Exception {
		// The first sample reads these counters as its base; waiting for one new event ensures
		// that sample is taken before the counters move.
		PhoneTraffic.give(uid, rx, tx);
		final int before = samples.size();
		NetworkDataManager.instance().startMonitor();
		waitFor(() -> samples.size() > before);
		// Three seconds of traffic at the given rates. For 20 KB/s down, rx grows by 3 * 20480 =
		// 61440 bytes, which the next sample turns back into 20480 B/s, shown as 20.0 KB/s.
		rx += 3 * downPerSecond;
		tx += 3 * upPerSecond;
		PhoneTraffic.give(uid, rx, tx);
		// The device-wide totals get the same values as this app's counters, so the total and
		// per-app speeds agree.
		ShadowTrafficStats.setTotalRxBytes((int) rx);
		ShadowTrafficStats.setTotalTxBytes((int) tx);
		waitFor(() -> samples.size() > before + 1);
		// Stopped after the second sample, so later assertions read values that no longer change.
		NetworkDataManager.instance().stopMonitor();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 15 s wall-clock limit. Each round sleeps 20 ms of real time so the sampler's thread can
		// run, then advances the main looper 20 ms so posted work runs.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View row(NetworkStatusActivity page, int position) {
		ListView list = page.findViewById(R.id.block_list);
		// Builds the row straight from the adapter with no recycled view, so it reflects the
		// adapter's data at call time rather than whatever the ListView laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static int background(View row) {
		// Gives the drawable resource the action button's background was created from, which tells
		// a red row from a green one.
		return shadowOf(row.findViewById(R.id.tv_action).getBackground()).getCreatedFromResId();
	}

	/** Opened from the boost tab's network card: total and per-app speeds of the traffic given; a row opens the app's live speeds. */
	@Test public void networkPageListsTheAppsWithTheSpeedsOfTheirTraffic() throws Exception {
		// 20 KB/s down and 2 KB/s up for this app, the only uid given counters, so the list ends
		// up with a single row.
		traffic(20 * 1024, 2 * 1024);

		Intent home = new Intent(app, MainActivity.class).putExtra("jump_target", 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		main.findViewById(R.id.layout_network_security).performClick();
		// The looper is advanced 300 ms after the click so a start posted with a delay of up to
		// that long has happened before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(NetworkStatusActivity.class.getName(), opened.getComponent().getClassName());
		final NetworkStatusActivity page = Robolectric.buildActivity(NetworkStatusActivity.class, opened).setup().get();
		// The page must show the same network name as the card it was opened from.
		assertEquals(text(main, R.id.tv_network_name), text(page, R.id.tv_network_name));
		// The list fills from the manager's data after the page opens, so the test polls until the
		// single row appears.
		waitFor(() -> ((ListView) page.findViewById(R.id.block_list)).getAdapter().getCount() == 1);

		assertEquals("20.0", text(page, R.id.tv_network_down));
		assertEquals("KB/s", text(page, R.id.tv_network_down_unit));
		assertEquals("2.0", text(page, R.id.tv_network_up));
		assertEquals("KB/s", text(page, R.id.tv_network_up_unit));
		View row = row(page, 0);
		assertEquals(PackageUtils.getNameByPackage(app.getPackageName()), text(row, R.id.id_netspeed_title));
		assertEquals("20.0KB/s", text(row, R.id.id_netspeed_down_speed));
		assertEquals("2.0KB/s", text(row, R.id.id_netspeed_up_speed));

		row.findViewById(R.id.id_netspeed_item).performClick();
		Intent detailIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		// detail_type 2 is what a network-list row sends; the high-use test builds the same intent
		// by hand.
		assertEquals(2, detailIntent.getIntExtra("detail_type", 0));
		assertEquals(app.getPackageName(), detailIntent.getStringExtra("package_name"));
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, detailIntent).setup().get();
		// A second monitor run while the detail page is open. The counters continue from the first
		// run, so the new sample measures only the added 10 KB/s and 1 KB/s.
		traffic(10 * 1024, 1024);
		shadowOf(Looper.getMainLooper()).idle();
		// The detail page uses its own format: whole KB with a leading space, so 10 KB/s shows as
		// " 10KB/s".
		assertEquals(" 10KB/s", text(detail, R.id.tv_speed_down));
		assertEquals(" 1KB/s", text(detail, R.id.tv_speed_up));
	}

	/**
	 * The name shown follows what NetworkChangeReceiver reports: connecting, a Wi-Fi's name, a mobile network, and
	 * after a disconnect the disconnected label, on the network page and the boost tab's network card.
	 */
	@Test public void networkNameFollowsTheConnectivityBroadcasts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("jump_target", 1)).setup().get();
		NetworkStatusActivity page = Robolectric.buildActivity(NetworkStatusActivity.class,
				new Intent(app, NetworkStatusActivity.class).putExtra("network_currnet_status", "Office")).setup().get();
		assertEquals("Office", text(page, R.id.tv_network_name));

		// Each connectivity() call replaces the active network and hands the broadcast straight to
		// a new receiver, so the name changes without going through system broadcast delivery.
		connectivity(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
		assertEquals(app.getString(R.string.connect_network), text(page, R.id.tv_network_name));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeWifi");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		connectivity(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		// A connected Wi-Fi shows the SSID from WifiManager's connection info, which is set before
		// the broadcast; a mobile connection shows the fixed text Mobile.
		assertEquals("HomeWifi", text(page, R.id.tv_network_name));
		connectivity(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		assertEquals("Mobile", text(page, R.id.tv_network_name));
		connectivity(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals(app.getString(R.string.network_disconnect), text(page, R.id.tv_network_name));
		// The card on MainActivity must follow the same broadcast as the page.
		assertEquals(app.getString(R.string.network_disconnect), text(main, R.id.tv_network_name));
	}

	private void connectivity(NetworkInfo.DetailedState state, int type, NetworkInfo.State simple) {
		// A NetworkInfo with subtype 0 and isAvailable true; the same object is both the active
		// network and the broadcast's EXTRA_NETWORK_INFO.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, simple);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		new NetworkChangeReceiver().onReceive(app, intent);
		// Idles the looper so updates the receiver posted reach the views before the caller reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app flagged by the high-use notification keeps the red button for 30 minutes; after that the flag is dropped. */
	@Test public void highUseFlagMarksItsRowRedForThirtyMinutes() {
		String pkg = app.getPackageName();
		// Flag set 29 minutes ago, inside the 30-minute window, so the flagged package's row is
		// red and the other app's row green.
		SettingsStore.setString("network_high_use_package_name", pkg);
		SettingsStore.setLong("last_high_network_use_time", System.currentTimeMillis() - 29 * MINUTE);
		NetworkStatusActivity page = openWithTwoApps(pkg);
		assertEquals(R.drawable.btn_red_selector_round4dp, background(row(page, 0)));
		assertEquals(R.drawable.btn_green_ff00c858_selector_round4dp, background(row(page, 1)));

		// At 30 minutes the flag has expired: once the page has opened and received the event, the
		// stored name must be empty, the time 0, and the first row green.
		SettingsStore.setLong("last_high_network_use_time", System.currentTimeMillis() - 30 * MINUTE);
		page = openWithTwoApps(pkg);
		assertEquals("", SettingsStore.getString("network_high_use_package_name", null));
		assertEquals(0L, SettingsStore.getLong("last_high_network_use_time", -1));
		assertEquals(R.drawable.btn_green_ff00c858_selector_round4dp, background(row(page, 0)));
	}

	/** An app moving more than HIGH_USE_SPEED brings the high-use notification; its row turns red and its detail page tags it. */
	@Test public void anAppPastTheHighUseSpeedIsNotifiedAndFlagged() throws Exception {
		// getInstance() is called only to create the notifier before the samples are taken.
		ActiveNotifier.getInstance();
		// This app's down rate is HIGH_USE_SPEED bytes per second over the 3 s span.
		traffic(NetworkDataManager.HIGH_USE_SPEED, 1024);
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is looked up by id 1024 and polled, since it may be posted after the
		// sample event arrives.
		waitFor(() -> notifications.getNotification(1024) != null);

		// A page opened with no extras; its first row must be red from the flag this traffic
		// caused.
		NetworkStatusActivity page = Robolectric.buildActivity(NetworkStatusActivity.class).setup().get();
		assertEquals(R.drawable.btn_red_selector_round4dp, background(row(page, 0)));
		Intent detail = new Intent(app, AppDetailActivity.class).putExtra("detail_type", 2).putExtra("package_name", app.getPackageName());
		assertEquals(app.getString(R.string.tag_network_high_use),
				text(Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get(), R.id.tv_tag1));
	}

	private NetworkStatusActivity openWithTwoApps(String pkg) {
		NetworkStatusActivity page = Robolectric.buildActivity(NetworkStatusActivity.class).setup().get();
		// Two apps whose first values add up to 4096 + 2048 = 6144, shown as the total 6.0 (6144 /
		// 1024); idle() delivers the posted event to the page.
		EventBus.getDefault().post(new AppGroup(new ArrayList<>(Arrays.asList(
				new SelectableItem(pkg, 4096, 1024), new SelectableItem("com.example.other", 2048, 0)))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6.0", text(page, R.id.tv_network_down));
		return page;
	}

	/** Speeds are bytes per second of the sampled span, shown in 1024-based units with one decimal above 1 KB. */
	@Test public void speedsAreBytesPerSecondInBinaryUnits() {
		// 61440 bytes over 3000 ms give 20480 B/s; a zero span gives 0 instead of dividing by
		// zero.
		assertEquals(20480, SpeedFormatUtils.bytesPerSecondSpeed(61440, 3000));
		assertEquals(0, SpeedFormatUtils.bytesPerSecondSpeed(61440, 0));
		assertEquals("0B/s", SpeedFormatUtils.speedToString(0));
		// Values up to 1000 stay in bytes with a grouping separator. 1536 is 1.5 KB and 5 * 512 *
		// 1024 = 2621440 is 2.5 MB, while the ceiling variant rounds 1.5 KB up to 2KB.
		assertEquals("1,000B/s", SpeedFormatUtils.speedToString(1000));
		assertEquals("1.5KB/s", SpeedFormatUtils.speedToString(1536));
		assertEquals("2.5MB/s", SpeedFormatUtils.speedToString(5 * 512 * 1024));
		assertEquals("2KB/s", SpeedFormatUtils.speedToStringCeil(1536));
	}
}
