package antivirus2018.booster.cleaner.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import antivirus2018.booster.cleaner.activity.AppDetailActivity;
import antivirus2018.booster.cleaner.activity.CpuMenuActivity;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CpuListTest extends PhoneStateTestBase {

	/** Opens the list as the clean tab's CPU card does and waits for the first reading of the process table. */
	private static ActivityController<CpuUsageListActivity> openList() throws Exception {
		Intent intent = IntentFactory.createActivityStartIntent(RuntimeEnvironment.getApplication(), CpuUsageListActivity.class);
		ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class, intent).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.lv_cpu_usage_list);
		waitUntil("the CPU list", () -> list.getAdapter().getCount() > 0);
		return controller;
	}

	/** The text of one view in each row. */
	private static List<String> column(CpuUsageListActivity activity, int id) {
		ListView list = (ListView) activity.findViewById(R.id.lv_cpu_usage_list);
		List<String> values = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			values.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return values;
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/** Chooses a sort order as the user does: the list's menu button, then an item of the menu. */
	private static void chooseOrder(CpuUsageListActivity activity, int menuItem) {
		activity.findViewById(R.id.img_right_titile).performClick();
		Intent menuIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
		menu.findViewById(menuItem).performClick();
		assertTrue(menu.isFinishing());
	}

	/**
	 * Rows of the process table by CPU use, with name, pid, CPU % and memory; `top` itself is left out and the header
	 * adds up the CPU. A row opens the app's detail page of type 3 (CPU).
	 */
	@Test
	public void cpuListShowsTheProcessesAndARowOpensTheAppDetail() throws Exception {
		CpuUsageListActivity activity = openList().get();
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
		assertEquals(Arrays.asList("Game", "Music", "Alarm Clock", "system_server", "Music", "com.example.gone", "/init", "Notes"),
				column(activity, R.id.tv_app_name));
		List<String> first = Arrays.asList(column(activity, R.id.tv_pid).get(0), column(activity, R.id.tv_cpu_usage).get(0),
				column(activity, R.id.tv_memory_usage).get(0));
		assertEquals(Arrays.asList("PID: 2,210", "CPU: 30%", "Memory: 146.5MB"), first);
		assertEquals("62%", text(activity, R.id.tv_cpu_status));

		ListView list = (ListView) activity.findViewById(R.id.lv_cpu_usage_list);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.layout_LinContainer).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("detail_type", -1));
		assertEquals("com.example.game", detail.getStringExtra("package_name"));
	}

	/** The order chosen in the menu is kept and applied: pid ascending, memory descending, CPU descending. */
	@Test
	public void theMenuSortsTheListByPidMemoryOrCpu() throws Exception {
		ActivityController<CpuUsageListActivity> controller = openList();
		chooseOrder(controller.get(), R.id.menu_pid);
		assertEquals(1, SettingsStore.getInt("cpu_sort_type", -1));
		controller.pause().stop().destroy();
		controller = openList();
		assertEquals(Arrays.asList("PID: 1", "PID: 512", "PID: 1,405", "PID: 1,406", "PID: 1,830", "PID: 2,210", "PID: 2,644", "PID: 3,001"),
				column(controller.get(), R.id.tv_pid));

		chooseOrder(controller.get(), R.id.menu_memory);
		controller.pause().stop().destroy();
		controller = openList();
		assertEquals(Arrays.asList("Music", "system_server", "Game", "Alarm Clock", "Notes", "Music", "com.example.gone", "/init"),
				column(controller.get(), R.id.tv_app_name));

		chooseOrder(controller.get(), R.id.menu_cpu);
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("Game", "Music", "Alarm Clock", "system_server", "Music", "com.example.gone", "/init", "Notes"),
				column(openList().get(), R.id.tv_app_name));
	}
}
