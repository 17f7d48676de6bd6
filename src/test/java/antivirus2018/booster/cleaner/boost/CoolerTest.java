package antivirus2018.booster.cleaner.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import antivirus2018.booster.cleaner.activity.CoolerActivity;
import antivirus2018.booster.cleaner.activity.CoolerResultActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import com.avasto.antivirus.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CoolerTest extends PhoneStateTestBase {

	private static Intent coolerIntent(String parentType) {
		Intent intent = IntentFactory.createActivityStartIntent(RuntimeEnvironment.getApplication(), CoolerActivity.class);
		intent.putExtra("parent_type", parentType);
		return intent;
	}

	/**
	 * From the boost tab's cooler card, which hands over its AtomicInteger temperature: the user apps the boost may
	 * stop that use CPU are stopped (game 30%, music 12%; not the white-listed alarm clock, system_server, the
	 * unlabelled com.example.gone, `top` or idle notes), and the result shows one degree per app plus one per 20% of CPU.
	 */
	@Test
	public void coolerStopsTheHeatingAppsAndShowsTheDegreesDropped() throws Exception {
		Intent intent = coolerIntent("\u964d\u6e29\u9875\u9762-\u4e3b\u9875");
		intent.putExtra("org_temperature", new AtomicInteger(42));
		long before = System.currentTimeMillis();
		final CoolerActivity cooler = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
		assertEquals("42\u2103", text(cooler, R.id.tv_cooler_temperature));
		waitUntil("the heating apps", () -> "2".equals(text(cooler, R.id.tv_cooler_app_count)));
		waitUntil("the result page", () -> {
			advance(100);
			return cooler.isFinishing();
		});

		Intent next = shadowOf(cooler).getNextStartedActivity();
		assertEquals(CoolerResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(4L, next.getLongExtra("intent_data", -1));
		assertEquals("com.example.music", stoppedPackage());
		long coolerTime = SettingsStore.getLong(SettingsStore.LAST_COOLER_TIME, 0L);
		// stored now; the app reads Robolectric's clock, which the test moves, so allow a minute
		assertTrue(Math.abs(coolerTime - before) < 60 * 1000L);
		assertEquals(38, SettingsStore.getKeepTemperature());

		CoolerResultActivity result = Robolectric.buildActivity(CoolerResultActivity.class, next).setup().get();
		assertEquals("4\u2103", text(result, R.id.tv_result_title));
		assertEquals(View.VISIBLE, result.findViewById(R.id.tv_result_des).getVisibility());
		assertEquals(result.getString(R.string.cooler_result_reduce), text(result, R.id.tv_result_des));
	}

	/** The high-temperature notification sends no temperature: the battery's is shown. */
	@Test
	public void coolerFromTheNotificationReadsTheBatteryTemperature() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 456);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		Intent intent = coolerIntent("\u964d\u6e29\u9801\u9762-\u901a\u77e5\u680f");
		intent.putExtra("back_to_main", true);
		CoolerActivity cooler = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
		assertEquals("45\u2103", text(cooler, R.id.tv_cooler_temperature));
	}

	/** Within 30 minutes of the last cooling nothing is stopped and the result says optimal. */
	@Test
	public void coolingWithinThirtyMinutesIsAlreadyOptimal() {
		long last = System.currentTimeMillis() - 29 * 60 * 1000L;
		SettingsStore.setLong(SettingsStore.LAST_COOLER_TIME, last);
		Intent intent = coolerIntent("\u964d\u6e29\u9875\u9762-\u4e3b\u9875");
		intent.putExtra("org_temperature", new AtomicInteger(42));
		CoolerActivity cooler = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();

		assertTrue(cooler.isFinishing());
		Intent next = shadowOf(cooler).getNextStartedActivity();
		assertEquals(0L, next.getLongExtra("intent_data", -1));
		assertNull(stoppedPackage());
		assertEquals(last, SettingsStore.getLong(SettingsStore.LAST_COOLER_TIME, 0L));
		CoolerResultActivity result = Robolectric.buildActivity(CoolerResultActivity.class, next).setup().get();
		assertEquals(result.getString(R.string.optimal_upper), text(result, R.id.tv_result_title));
		assertEquals(View.GONE, result.findViewById(R.id.tv_result_des).getVisibility());
	}
}
