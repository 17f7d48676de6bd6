/*
 * Exercises the app's long-running services and the receivers around them under Robolectric,
 * drawing with native graphics. A local HTTP server answers update checks and counts them, while
 * the test subscribes to the bus and counts AppGroup events as the work service's network samples.
 * Other tests cover the usage-access guide dialog, the services started at boot, and the
 * persistent toolbar notification: its CPU, speed and battery values, its battery icon on low
 * charge, and the receiver and page behind each button. After each test a screen-off is posted and
 * any server stopped.
 */
package antivirus2018.booster.cleaner.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.broadcast.BatteryActionReceiver;
import antivirus2018.booster.cleaner.broadcast.BoostActionReceiver;
import antivirus2018.booster.cleaner.broadcast.BootServiceReceiver;
import antivirus2018.booster.cleaner.broadcast.CleanActionReceiver;
import antivirus2018.booster.cleaner.broadcast.CpuCoolActionReceiver;
import antivirus2018.booster.cleaner.broadcast.NetworkActionReceiver;
import antivirus2018.booster.cleaner.broadcast.SecurityScanActionReceiver;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.event.PermissionRequestEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.service.ForegroundToolBarService;
import antivirus2018.booster.cleaner.server.ServerTestBase;
import antivirus2018.booster.cleaner.service.LionWorkService;
import antivirus2018.booster.cleaner.view.dialog.SettingGuideDialog;

import com.avasto.antivirus.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import antivirus2018.booster.cleaner.common.ServerSetting;

/** Native graphics: the toolbar draws its battery and CPU pictures as a phone does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest extends BackgroundTestBase {
	/**
	 * Local update server; it stays null in tests that start none, which stop checks for.
	 */
	private HttpServer server;
	/**
	 * Requests the update path has served, compared with 1 to show the check runs once a day.
	 */
	private final AtomicInteger updateChecks = new AtomicInteger();
	/**
	 * Written by the bus subscriber and read by waitFor's polling check, possibly on different
	 * threads, hence volatile.
	 */
	private volatile int samples;

	/** The update server: version 100 is out. */
	private void startUpdateServer() throws Exception {
		// Port 0 lets the system pick a free port, read back when building the address for
		// serveAt.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(ServerSetting.PATH_UPDATE, new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				updateChecks.incrementAndGet();
				// The test expects version_code 100 to count as newer than the app, which is what
				// raises the update notification.
				byte[] body = "{\"version_code\":100,\"version_name\":\"2.0\",\"google_play\":true,\"url\":\"\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		// Points the app's requests at this server, before any service is created.
		ServerTestBase.serveAt("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After public void stop() {
		// A screen-off after each test slows the work service's sampling so it does not keep
		// posting into the next test.
		EventBus.getDefault().post(new ScreenOffEvent());
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Each AppGroup event on the bus counts as one network sample.
	 */
	public void onEvent(AppGroup group) {
		samples++;
	}

	private void waitForSample() throws Exception {
		// The count is taken before waiting, so only a sample after this call satisfies the wait.
		final int seen = samples;
		waitFor("a network sample", new Callable<Boolean>() {
			public Boolean call() {
				return samples > seen;
			}
		});
	}

	/**
	 * The work service samples the network while the screen is on and not while it is off; a screen-on
	 * checks for an update once a day, and a newer version is told in the update notification.
	 */
	@Test public void workServiceFollowsTheScreenAndChecksForUpdatesOnceADay() throws Exception {
		startUpdateServer();
		EventBus.getDefault().register(this);
		Robolectric.buildService(LionWorkService.class).create();
		waitForSample();

		// Half a second lets a sample already in flight land; 4 s with no new one then shows
		// sampling stopped, since the 3 s period would have given one.
		EventBus.getDefault().post(new ScreenOffEvent());
		Thread.sleep(500);
		int seen = samples;
		Thread.sleep(4000);
		assertEquals(seen, samples);

		EventBus.getDefault().post(new ScreenOnEvent());
		waitForSample();
		// the next one within the 3 s period that the screen-on restores, not the 30 minutes of the screen-off
		waitForSample();
		// The screen-on also ran the update check, and version 100 brings notification 256.
		Notification update = waitForNotification(256);
		assertEquals(app.getString(R.string.notify_update_found_title), text(shown(update), R.id.tv_notification_content));
		assertEquals(1, updateChecks.get());
		assertTrue(DateUtil.isToday(SettingsStore.getLong("last_check_notify_time", 0L)));

		// A second screen-on the same day finds last_check_notify_time is today and makes no
		// request, so the count stays 1.
		EventBus.getDefault().post(new ScreenOnEvent());
		Thread.sleep(1000);
		idle(0);
		assertEquals(1, updateChecks.get());
	}

	/** A screen asking for usage access has the service show the guide over it. */
	@Test public void permissionRequestShowsTheUsageAccessGuide() {
		Robolectric.buildService(LionWorkService.class).create();
		EventBus.getDefault().post(new PermissionRequestEvent());
		idle(0);
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof SettingGuideDialog);
		assertTrue(guide.isShowing());
	}

	/** After boot the work service, the toolbar and the keep-alive service are started. */
	@Test public void bootStartsTheServices() {
		// The receiver is called directly; Robolectric records each service start, drained here in
		// order until none remain.
		new BootServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<String> started = new ArrayList<>();
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			started.add(i.getComponent().getClassName());
		}
		// containsAll lets other started services pass; the list is the failure message.
		assertTrue(started.toString(), started.containsAll(Arrays.asList(LionWorkService.class.getName(),
				ForegroundToolBarService.class.getName(), "thirdparty.daemon.RemoteService")));
	}

	/**
	 * Waits until the service has posted a foreground notification, which happens after create
	 * returns, then hands that notification back.
	 */
	private Notification toolbar(ForegroundToolBarService service) throws Exception {
		final ForegroundToolBarService s = service;
		waitFor("the toolbar", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(s).getLastForegroundNotification() != null;
			}
		});
		return shadowOf(service).getLastForegroundNotification();
	}

	private static int iconOf(View root, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
		// as R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The toolbar stays in the status bar with the phone's CPU use (the process table's 62 %), the network
	 * speeds and the battery state; a low battery turns the battery button red at the next refresh, and
	 * the refreshes after keep it.
	 * Tapping the toolbar opens the home screen.
	 */
	@Test public void toolbarShowsThePhoneState() throws Exception {
		ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
		Notification n = toolbar(service);
		// Foreground id 1; the ongoing and no-clear flags keep it from being swiped away.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && (n.flags & Notification.FLAG_NO_CLEAR) != 0);
		View view = shown(n);
		// 62 is the CPU use the test's process table adds up to.
		assertEquals("62", text(view, R.id.tv_cpu_percent));
		// Speeds are compared with the manager's own strings rather than fixed text.
		String[] speed = NetworkDataManager.instance().getTotalNetworkSpeedString();
		assertEquals(speed[0], text(view, R.id.tv_toolbar_down_speed));
		assertEquals(speed[1], text(view, R.id.tv_toolbar_up_speed));
		assertEquals(R.drawable.ico_toolbar_battery_normal, iconOf(view, R.id.iv_toolbar_battery));
		assertEquals(MainActivity.class.getName(), tapTarget(n).getComponent().getClassName());

		// 20 % while discharging counts as low, so a later refresh shows the red icon.
		battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
		final ForegroundToolBarService s = service;
		waitFor("the red battery", new Callable<Boolean>() {
			public Boolean call() {
				View v = shown(shadowOf(s).getLastForegroundNotification());
				// The drawable can be null in a notification not fully drawn yet, so it is checked
				// before its id is read.
				return ((ImageView) v.findViewById(R.id.iv_toolbar_battery)).getDrawable() != null
						&& iconOf(v, R.id.iv_toolbar_battery) == R.drawable.ico_toolbar_battery_red;
			}
		});
		// the refresh after, with the battery unchanged, still shows it
		final Notification red = shadowOf(service).getLastForegroundNotification();
		// A new notification object shows a refresh ran with the battery unchanged; the icon must
		// still be red in it.
		waitFor("the next refresh", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(s).getLastForegroundNotification() != red;
			}
		});
		assertEquals(R.drawable.ico_toolbar_battery_red, iconOf(shown(shadowOf(s).getLastForegroundNotification()), R.id.iv_toolbar_battery));
	}

	/** Each of the toolbar's six buttons opens its page through its receiver, back to the home screen after. */
	@Test public void toolbarButtonsOpenTheirPages() throws Exception {
		ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
		View view = shown(toolbar(service));
		// The three arrays line up by index: button, the receiver that must handle its broadcast,
		// and the page it must open.
		int[] buttons = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security, R.id.layout_battery, R.id.layout_network};
		Class<?>[] receivers = {BoostActionReceiver.class, CpuCoolActionReceiver.class, CleanActionReceiver.class,
				SecurityScanActionReceiver.class, BatteryActionReceiver.class, NetworkActionReceiver.class};
		Class<?>[] pages = {BoostResultActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
				SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
		// Clearing activities started earlier makes each click's page the next one in the queue.
		shadowOf(app).clearNextStartedActivities();
		for (int i = 0; i < buttons.length; i++) {
			view.findViewById(buttons[i]).performClick();
			idle(0);
			Intent action = null;
			// Keeps the last app action broadcast recorded so far, which is this click's, since
			// earlier clicks' broadcasts stay in the list.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				action = sent.getAction().startsWith("antivirus2018.booster.cleaner.action.") ? sent : action;
			}
			List<BroadcastReceiver> handlers = shadowOf(app).getReceiversForIntent(action);
			// Exactly one receiver handles the action, and it has the expected class.
			assertEquals(1, handlers.size());
			assertEquals(receivers[i], handlers.get(0).getClass());
			Intent page = shadowOf(app).getNextStartedActivity();
			assertEquals(pages[i].getName(), page.getComponent().getClassName());
			assertTrue(page.getBooleanExtra("back_to_main", false));
			// All six pages get back_to_main and a parent_type ending in the same fixed suffix.
			assertTrue(page.getStringExtra("parent_type").endsWith("\u5de5\u5177\u680f"));
		}
		// No extra page was started beyond one per button.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Boost and clean taps from the toolbar store today's time; only these two keys are
		// checked.
		assertTrue(DateUtil.isToday(SettingsStore.getLong("toolbar_boost_action_time", 0L)));
		assertTrue(DateUtil.isToday(SettingsStore.getLong("toolbar_clean_action_time", 0L)));
	}
}
