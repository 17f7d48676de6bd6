/*
 * Tests for the app detail page, opened the way the list pages open it, through
 * IntentFactory.showAppDetailPage. The type argument decides which block is shown: 3 for CPU, 1
 * for battery and 2 for network. For the CPU type, the figures of a running app come from the
 * process table, and the Stop and Uninstall buttons open system screens for the package. An app
 * installed as stopped gets the stopped tag, a disabled Stop button and zero CPU.
 */
package antivirus2018.booster.cleaner.boost;

import static antivirus2018.booster.cleaner.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import antivirus2018.booster.cleaner.activity.AppDetailActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;

import com.avasto.antivirus.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppDetailTest extends PhoneStateTestBase {

	/** Opens the detail page as the CPU, drain and network lists do, through IntentFactory.showAppDetailPage. */
	private static AppDetailActivity openDetail(int type, String pkg) {
		// A plain activity acts as the caller, so the intent that IntentFactory starts can be
		// captured from its shadow.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		// The arguments are the detail type, the package, a false flag and a source label string.
		IntentFactory.showAppDetailPage(list, type, pkg, false, "App\u8be6\u60c5\u9875");
		// The captured intent is then used to build the detail page itself.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	/** A running app's CPU and memory from the process table; Stop and Uninstall open the system's screens for it. */
	@Test
	public void cpuDetailShowsTheFiguresAndItsButtonsOpenTheSystemScreens() throws Exception {
		// Type 3 shows the CPU block and hides the battery and network blocks.
		final AppDetailActivity detail = openDetail(3, "com.example.game");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_cpu).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.layout_battery).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.layout_network).getVisibility());
		assertEquals("Game", text(detail, R.id.tv_app_name));
		assertEquals(detail.getString(R.string.tag_running), text(detail, R.id.tv_tag2));
		// The CPU figure is filled in later, so the test waits for it. The memory figure is read
		// only after the CPU figure has appeared.
		waitUntil("the CPU figures", () -> "CPU: 30%".equals(text(detail, R.id.tv_cpu)));
		assertEquals("Memory: 146.5MB", text(detail, R.id.tv_memory));

		// Stop opens the system app-details screen for the package.
		detail.findViewById(R.id.tv_stop).performClick();
		Intent appInfo = shadowOf(detail).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
		assertEquals(Uri.parse("package:com.example.game"), appInfo.getData());
		detail.findViewById(R.id.tv_uninstall).performClick();
		Intent uninstall = shadowOf(detail).getNextStartedActivity();
		// Either the delete action or the uninstall action is accepted, as long as the data points
		// at the package.
		assertTrue(Intent.ACTION_DELETE.equals(uninstall.getAction()) || Intent.ACTION_UNINSTALL_PACKAGE.equals(uninstall.getAction()));
		assertEquals(Uri.parse("package:com.example.game"), uninstall.getData());
	}

	/** Each type shows its own figures; a stopped app shows as stopped, with Stop disabled and no CPU or memory. */
	@Test
	public void detailShowsTheFiguresOfItsTypeAndAStoppedApp() {
		// The stopped flag makes the page treat Notes as not running.
		install("com.example.notes", "Notes", ApplicationInfo.FLAG_STOPPED);
		AppDetailActivity cpu = openDetail(3, "com.example.notes");
		assertEquals(cpu.getString(R.string.tag_stopped), text(cpu, R.id.tv_tag2));
		assertFalse(cpu.findViewById(R.id.tv_stop).isEnabled());
		// A stopped app reports 0 % CPU.
		assertEquals("CPU: 0%", text(cpu, R.id.tv_cpu));

		// Type 1 shows the battery block. Music is not stopped, so its Stop button is enabled.
		AppDetailActivity battery = openDetail(1, "com.example.music");
		assertEquals(View.VISIBLE, battery.findViewById(R.id.layout_battery).getVisibility());
		assertEquals(View.GONE, battery.findViewById(R.id.layout_cpu).getVisibility());
		assertEquals(battery.getString(R.string.tag_running), text(battery, R.id.tv_tag2));
		assertTrue(battery.findViewById(R.id.tv_stop).isEnabled());

		// Type 2 shows the network block in place of the battery block.
		AppDetailActivity network = openDetail(2, "com.example.music");
		assertEquals(View.VISIBLE, network.findViewById(R.id.layout_network).getVisibility());
		assertEquals(View.GONE, network.findViewById(R.id.layout_battery).getVisibility());
	}
}
