/*
 * Checks app startup and the home screen on a Robolectric-configured phone. The tests poll through
 * waitUntil, which alternates a check, a drain of the main looper and a short sleep for up to ten
 * seconds, because the app's work spans the UI thread and background threads. One test watches the
 * Application start services, open the database and finish a junk pre-scan. Another checks which
 * tab MainActivity opens and how many shortcut broadcasts it sends. The third seeds memory,
 * battery, storage and security problems and waits for the tab texts to show them.
 */
package antivirus2018.booster.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.service.ForegroundToolBarService;
import antivirus2018.booster.cleaner.service.LionWorkService;

import com.avasto.antivirus.R;
import com.garbage.api.JunkScanManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import thirdparty.daemon.RemoteService;

/** The app start and the home tabs: the app as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void applicationDoesItsStartWork() throws Exception {
        final ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        final List<String> started = new ArrayList<String>();
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Moves every service start queued since the last poll into the list, so starts
                // spread over several polls all count.
                for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                    started.add(i.getComponent().getClassName());
                }
                // Three or more starts end the wait; the asserts then require each of the three
                // named services among them.
                return started.size() >= 3;
            }
        });
        assertTrue(started.contains(LionWorkService.class.getName()));
        assertTrue(started.contains(ForegroundToolBarService.class.getName()));
        assertTrue(started.contains(RemoteService.class.getName()));
        // The database is open: a problem saved through its DAO is read back.
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = "com.example.bad";
        // Expects exactly one, so the database must hold no other unhandled problem at this point.
        SecurityProblemDao.addProblemInfo(problem, true);
        assertEquals(1, SecurityProblemDao.getUnHandleProblem().size());
        // The pre-scan ran and left its results for the clean tab.
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Polled because the pre-scan finishes in the background after startup.
                return JunkScanManager.getInstance(app).hasValidCache();
            }
        });
    }

    @Test
    public void mainActivityOpensOnJumpTargetElseStoredDefaultAndCreatesShortcutsOnce() {
        // With the flag false, the first launch is expected to send two shortcut broadcasts and
        // the second launch none.
        SettingsStore.setBoolean("shortcut_create", false);
        // jump_target 2 selects the third tab, whatever default is stored.
        MainActivity jumped = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jump_target", 2)).setup().get();
        assertEquals(2, ((ViewPager) jumped.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(2, countShortcutBroadcasts());

        // Zeroing the hot-dot and default-page settings leaves the plain launch nothing that picks
        // another tab, so it lands on tab 0.
        SettingsStore.setInt("last_hot_dot_feature", 0);
        SettingsStore.setInt("default_show_page", 0);
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ViewPager) plain.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(0, countShortcutBroadcasts());
        assertTrue(MainActivity.isActive);
    }

    @Test
    public void tabsShowFiguresOfThePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4000 MB total with 1000 MB free is 75% used, which the memory label is expected to start
        // with.
        memory.totalMem = 4000L * 1024 * 1024;
        memory.availMem = 1000L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Battery temperature is in tenths of a degree: 415 is expected to show as 41 on the
        // temperature label.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 415).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024, 256, 256);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
        // Two problems are seeded before launch; the security status is then expected to contain
        // the count 2.
        for (String pkg : new String[]{"com.example.a", "com.example.b"}) {
            SecurityProblemInfo problem = new SecurityProblemInfo();
            problem.packageName = pkg;
            SecurityProblemDao.addProblemInfo(problem, true);
        }

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(main, R.id.tv_cpu_temp).equals("41") && text(main, R.id.tv_memory_percent).startsWith("75");
            }
        });
        // Phone storage: 768 of 1024 blocks used, the card empty: 768 of 2048 blocks overall.
        assertTrue(text(main, R.id.tv_storage_percent), text(main, R.id.tv_storage_percent).startsWith("38"));
        waitUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                return text(main, R.id.tv_security_status).contains("2");
            }
        });
    }

    private static int countShortcutBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                count++;
            }
        }
        // Clears the recorded broadcasts so each call counts only those sent since the previous
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return count;
    }

    private static String text(MainActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails with a timeout message once ten seconds of wall time pass without the
            // condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains main-looper tasks each round, so UI updates posted from background threads
            // reach the next check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
