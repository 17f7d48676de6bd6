/*
 * Drives each home-tab button through a real click, checks the intent it starts, then launches
 * that target through a full lifecycle to prove it opens. A table maps tab index and view id to
 * the expected activity class. For each row the pager is switched, the clickable view is located
 * among the pager's children, pending start intents are drained, the click is performed and the
 * looper run, and the next started intent is compared. The settings icon is checked last the same
 * way.
 */
package antivirus2018.booster.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import antivirus2018.booster.cleaner.activity.BatteryInstantActivity;
import antivirus2018.booster.cleaner.activity.BatteryRankActivity;
import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.ChildLockerActivity;
import antivirus2018.booster.cleaner.activity.CoolerActivity;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.activity.SettingActivity;

import com.avasto.antivirus.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each button of the three home tabs opens the screen that the code names, and that screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeButtonsTest {

    @Test
    public void eachTabButtonOpensItsScreen() {
        // The scan screens play a sound; the phone's player knows the app's sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One main activity serves every row, so intents from all clicks queue on its shadow and
        // must be drained per row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row is tab index, view id and expected activity class; several buttons lead to the
        // same class.
        Object[][] buttons = {
                {0, R.id.tv_junk_clean_button, JunkCleanActivity.class},
                {0, R.id.ll_card_cpu_info, CpuUsageListActivity.class},
                {1, R.id.tv_memory_desc, BoostResultActivity.class},
                {1, R.id.layout_cpu_cooler, CoolerActivity.class},
                {1, R.id.layout_battery_save, BatterySaveActivity.class},
                {1, R.id.layout_network_security, NetworkStatusActivity.class},
                {1, R.id.layout_boost_card_battery_usage_rank, BatteryRankActivity.class},
                {1, R.id.layout_draining_battery, BatteryInstantActivity.class},
                {2, R.id.layout_network_scan, SecurityScanActivity.class},
                {2, R.id.layout_virus_scan, SecurityScanActivity.class},
                {2, R.id.layout_spite_scan, SecurityScanActivity.class},
                {2, R.id.layout_security_scan, SecurityScanActivity.class},
                {2, R.id.layout_card_locker, ChildLockerActivity.class},
                {2, R.id.layout_main_battery, BatterySaveActivity.class},
                {2, R.id.layout_main_boost, BoostResultActivity.class},
                {2, R.id.layout_main_cleaner, JunkCleanActivity.class},
        };
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        for (Object[] button : buttons) {
            // Switches without smooth scrolling so the page is current at once; findInPages still
            // searches every page child the pager holds.
            pager.setCurrentItem((Integer) button[0], false);
            View view = findInPages(pager, (Integer) button[1]);
            // The failure message is the id's resource name, so a missing view names itself.
            assertNotNull(main.getResources().getResourceEntryName((Integer) button[1]), view);
            // What the screens opened before start by themselves is their own job.
            while (shadowOf(main).getNextStartedActivity() != null) {
            }
            view.performClick();
            // Idles up to two seconds of looper time, since a click may post its start with a
            // delay.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull("nothing opened by " + main.getResources().getResourceEntryName((Integer) button[1]), next);
            // Compares class names, since the intent carries the component as a name.
            assertEquals(((Class<?>) button[2]).getName(), next.getComponent().getClassName());
            // The scans themselves are the security tests' job.
            if (button[2] != SecurityScanActivity.class) {
                open(next);
            }
        }
        // Settings lies outside the pager, so it is found on the activity directly; no idle
        // follows the click, so its start must be issued at once.
        main.findViewById(R.id.iv_settings).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        open(settings);
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        try {
            // Runs the target from create to destroy, so both its startup and teardown run under
            // the real intent; a missing class fails the test as an assertion.
            Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().pause().stop().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idles a second of looper time so work posted during the lifecycle runs before the next
        // row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View findInPages(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are searched in child order, which need not be tab order; a match without a
            // click listener is passed over, so another page's view with that id can be found.
            View view = ((ViewGroup) pager.getChildAt(i)).findViewById(id);
            if (view != null && view.hasOnClickListeners()) {
                return view;
            }
        }
        return null;
    }
}
