package antivirus2018.booster.cleaner.settings;

import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.CoolerResultActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.activity.QuickChargingActivity;
import antivirus2018.booster.cleaner.activity.SettingActivity;
import antivirus2018.booster.cleaner.manager.BatteryChargeManager;
import antivirus2018.booster.cleaner.manager.NotificationHelper;
import antivirus2018.booster.cleaner.manager.ScreenStateManager;
import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.ServerConfigDao;
import antivirus2018.booster.cleaner.view.dialog.GuideGradeDialog;

import com.avasto.antivirus.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, each changed through its dialog or switch and seen where the app reads it; the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String[] KEYS = {"lion_language", "default_show_page", "quick_charging_enable", "lastChargeStatus", "last_hot_dot_feature"};
	private Application app;

	@Before public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		forgetStoredSettings();
	}

	/** SettingsStore keeps one preferences object for the whole run: the keys and the config these tests write go again. */
	@After public void tearDown() throws Exception {
		forgetStoredSettings();
		ServerConfigDao.removeConfigurationInfo();
		forget(ServerConfigManager.class, "sInstance");
	}

	private static void forgetStoredSettings() throws Exception {
		Field field = SettingsStore.class.getDeclaredField("preferences");
		field.setAccessible(true);
		SharedPreferences.Editor editor = ((SharedPreferences) field.get(null)).edit();
		for (String key : KEYS) {
			editor.remove(key);
		}
		editor.commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int icon(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Picks a row of the dialog just shown. */
	private static TextView choose(int listId, int position, int labelId) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
		TextView row = list.getAdapter().getView(position, null, list).findViewById(labelId);
		list.performItemClick(row, position, position);
		return row;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static SettingActivity settings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_settings).performClick();
		return next(main, SettingActivity.class);
	}

	/**
	 * 中文 from the dialog: the settings screen comes back in it, and leaving it rebuilds the home screen in it; the home
	 * tabs, the settings, junk clean and a notification show Chinese. English brings English back.
	 */
	@Test public void chineseShowsTheChineseTextsAndEnglishBringsBackEnglish() throws Exception {
		assertEquals("English", text(settings(), R.id.tv_current_language));
		assertArrayEquals(new String[] {"清理", "設定", "垃圾清理", "部分應用程式正在耗電"}, textsAfterChoosing(1));
		assertArrayEquals(new String[] {"Clean", "Settings", "Junk Clean", "Some apps are draining your battery"}, textsAfterChoosing(0));
	}

	/** The home tab, settings title, junk clean title and one-tap battery notification, after choosing the language row. */
	private String[] textsAfterChoosing(int row) throws Exception {
		SettingActivity settings = settings();
		settings.findViewById(R.id.layout_language).performClick();
		choose(R.id.list, row, R.id.tv_country);
		assertTrue(settings.isFinishing());
		settings = next(settings, SettingActivity.class);
		settings.findViewById(R.id.ll_back).performClick();
		assertTrue(settings.isFinishing());
		assertTrue((shadowOf(settings).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		MainActivity main = next(settings, MainActivity.class);
		JunkCleanActivity junk = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
		forget(NotificationHelper.class, "instance");
		NotificationHelper.getInstance().sendOneTapSaveBattery();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
		TextView content = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_notification_content);
		return new String[] {text(main, R.id.tv_tab_clean), text(settings, R.id.tv_title),
				text(junk, R.id.tv_title), content.getText().toString()};
	}

	/** Each of the dialog's 16 rows stores its own code and a screen built next takes that language; picking the stored one again changes nothing. */
	@Test public void eachLanguageRowStoresItsCode() {
		String[] codes = {"en", "zh", "ar", "de", "es", "fr", "hi", "in", "it", "ja", "ko", "pt", "ru", "th", "tr", "vi"};
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		for (int i = 0; i < codes.length; i++) {
			settings.findViewById(R.id.layout_language).performClick();
			String name = choose(R.id.list, i, R.id.tv_country).getText().toString();
			assertEquals(codes[i], SettingsStore.getString("lion_language", null));
			settings = next(settings, SettingActivity.class);
			assertEquals(name, text(settings, R.id.tv_current_language));
			assertEquals(new Locale(codes[i]).getLanguage(), settings.getResources().getConfiguration().locale.getLanguage());
		}
		settings.findViewById(R.id.layout_language).performClick();
		choose(R.id.list, codes.length - 1, R.id.tv_country);
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	/** The start tab picked in its dialog is stored, and the home screen opens on it; leaving unchanged-language settings restarts nothing. */
	@Test public void startTabFromTheDialogIsWhereTheHomeScreenOpens() {
		SettingActivity settings = settings();
		assertEquals(settings.getString(R.string.boost_page), text(settings, R.id.tv_current_tab));
		settings.findViewById(R.id.layout_selectTab).performClick();
		choose(R.id.list_selectTab, 2, R.id.tv_tabshow);
		assertEquals(2, SettingsStore.getInt("default_show_page", -1));
		assertEquals(settings.getString(R.string.security_page), text(settings, R.id.tv_current_tab));

		settings.findViewById(R.id.ll_back).performClick();
		assertTrue(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
	}

	/** The quick-charging switch decides whether the screen going off while charging opens the charging screen. */
	@Test public void quickChargingSwitchDecidesWhetherTheChargingScreenOpens() throws Exception {
		SettingActivity settings = settings();
		assertEquals(R.drawable.ic_setting_off, icon(settings, R.id.iv_charging_switch));
		settings.findViewById(R.id.layout_charging_switch).performClick();
		assertTrue(SettingsStore.getBoolean("quick_charging_enable", false));
		assertEquals(R.drawable.ic_setting_on, icon(settings, R.id.iv_charging_switch));

		// The watchers LionWorkService starts, new for this phone; it is charging.
		forget(BatteryChargeManager.class, "instance");
		forget(ScreenStateManager.class, "sInstance");
		BatteryChargeManager.getInstance();
		ScreenStateManager.getInstance();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
		app.sendStickyBroadcast(battery);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		Intent charging = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickChargingActivity.class.getName(), charging.getComponent().getClassName());

		settings.findViewById(R.id.layout_charging_switch).performClick();
		assertFalse(SettingsStore.getBoolean("quick_charging_enable", true));
		assertEquals(R.drawable.ic_setting_off, icon(settings, R.id.iv_charging_switch));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The config the server sent last, applied as at the app's start. */
	private void serverConfig(String googlePlayRate) throws Exception {
		ServerConfigDao.removeConfigurationInfo();
		ServerConfigDao.saveConfiguration("{\"code\":0,\"data\":{\"google_play_rate\":" + googlePlayRate + "}}");
		long end = System.currentTimeMillis() + 10000;
		while (ServerConfigDao.getConfiguration().isEmpty()) {
			if (System.currentTimeMillis() > end) fail("config not stored");
			Thread.sleep(20);
		}
		forget(ServerConfigManager.class, "sInstance");
		ServerConfigManager.getInstance();
	}

	/** The cooler's result page, as CoolerActivity opens it after cooling by 7 degrees. */
	private CoolerResultActivity coolerResult() {
		Intent intent = new Intent(app, CoolerResultActivity.class).putExtra("intent_data", 7L);
		return Robolectric.buildActivity(CoolerResultActivity.class, intent).setup().get();
	}

	private static boolean ratePromptShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof GuideGradeDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	/** Enabled for the phone's language (en), the rate prompt comes up on the result page; its OK opens the app's store page. */
	@Test public void ratePromptOpensTheStorePage() throws Exception {
		serverConfig("{\"enable\":1,\"lang\":[\"en\",\"zh\"]}");
		CoolerResultActivity result = coolerResult();
		assertTrue(ratePromptShown());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gp_guide_grade_confirm).performClick();
		assertFalse(ratePromptShown());
		Intent store = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
	}

	/** No prompt when the config leaves out the phone's language or switches it off; its back button opens nothing. */
	@Test public void ratePromptOnlyWhenEnabledForThePhonesLanguage() throws Exception {
		serverConfig("{\"enable\":1,\"lang\":[\"de\"]}");
		coolerResult();
		assertFalse(ratePromptShown());
		serverConfig("{\"enable\":0,\"lang\":[\"en\"]}");
		coolerResult();
		assertFalse(ratePromptShown());

		serverConfig("{\"enable\":1,\"lang\":[\"en\"]}");
		CoolerResultActivity result = coolerResult();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gp_guide_grade_back).performClick();
		assertFalse(ratePromptShown());
		assertNull(shadowOf(result).getNextStartedActivity());
	}
}
