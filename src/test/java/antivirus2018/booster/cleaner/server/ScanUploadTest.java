/*
 * Tests the daily upload of installed apps' scan results to the replacement server. Each test
 * installs user apps through TestApps, hands AlarmReceiver the daily alarm intent and polls until
 * "day_of_virus_upload" holds today's date string and RiskAppHashDao lists the expected MD5s as
 * uploaded. The server logs the POST /scan/upload body, which tests search for each app's JSON
 * object. The @Before stores an old date so an upload is due. A failed upload must leave both the
 * date and the uploaded list unchanged.
 */
package antivirus2018.booster.cleaner.server;

import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import antivirus2018.booster.cleaner.TestApps;
import antivirus2018.booster.cleaner.broadcast.AlarmReceiver;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.manager.UploadScanResultManager;
import antivirus2018.booster.cleaner.model.dao.RiskAppHashDao;
import antivirus2018.booster.cleaner.model.event.ItemGroup;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Callback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class ScanUploadTest extends ServerTestBase {
    /**
     * The rule gives each test fresh files for the APKs and deletes them after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void notUploadedToday() {
        // The stored value is a date string, not a day number; any past date makes the upload due.
        SettingsStore.setString("day_of_virus_upload", "2000-01-01");
    }

    /** Installs a user app whose APK holds the given text; returns the APK's MD5. */
    private String install(String packageName, String apkText) throws Exception {
        // tmp.newFile() returns a new file on each call, so reinstalling a package with other text
        // writes a separate APK with its own MD5.
        String md5 = TestApps.installApk(packageName, tmp.newFile(), apkText);
        // The package cache outlives the test's Application: forget it, as a package-added event would.
        forget(AppScanCache.class, "instance");
        return md5;
    }

    /** The daily alarm's intent, as ActiveNotifier sets it, handed to the receiver. */
    private static void dailyAlarm() {
        // The receiver is called directly with the application, so no broadcast delivery is needed
        // to start the upload.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("antivirus2018.booster.cleaner.action.alarm").putExtra("alarm_type", 256));
    }

    private static void uploadUntilRecorded(final String... md5s) throws Exception {
        dailyAlarm();
        runUntil("upload recorded", new Callable<Boolean>() {
            @Override public Boolean call() {
                // True only when today's date is stored and every given MD5 is recorded as
                // uploaded; with no MD5s given, only the date matters.
                return DateUtil.getDateStringForToday().equals(SettingsStore.getString("day_of_virus_upload", ""))
                        && RiskAppHashDao.getRiskAppHashcodeUploadedList().containsAll(Arrays.asList(md5s));
            }
        });
    }

    @Test public void dailyAlarmUploadsInstalledAppsOnceADay() throws Exception {
        String game = install("com.example.game", "game apk");
        String news = install("com.example.news", "news apk");
        // A virus scan got the game's verdict from the cloud, which its engine keeps, and announced its end.
        writeData("verdicts.json", "{\"" + game + "\":{\"score\":9,\"virus_name\":\"Test.Virus\",\"category\":\"virus\"}}");
        com.c.a.a.CloudScanEngine engine = new com.c.a.a.CloudScanEngine.Builder().setContext(RuntimeEnvironment.getApplication()).build();
        List<com.c.a.b.PkgInfo> scanned = Arrays.asList(engine.populatePkgInfo("com.example.game",
                RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo("com.example.game", 0).publicSourceDir));
        engine.cloudScan(scanned);
        // The manager is created before the post, so it exists when the scan's end is announced.
        UploadScanResultManager.getInstance();
        EventBus.getDefault().post(new ItemGroup(4, scanned, engine));
        uploadUntilRecorded(game, news);

        String upload = requests("POST /scan/upload").get(0);
        assertTrue(upload, upload.contains("\"type\":\"scan_result\""));
        // The game's entry carries the verdict's score, virus name and category.
        assertTrue(upload, upload.contains("{\"pkg\":\"com.example.game\",\"md5\":\"" + game
                + "\",\"score\":9,\"virus_name\":\"Test.Virus\",\"category\":\"virus\"}"));
        // With no verdict the news app is sent with score -1; only the entry up to the score is
        // checked.
        assertTrue(upload, upload.contains("{\"pkg\":\"com.example.news\",\"md5\":\"" + news + "\",\"score\":-1"));

        // A second alarm on the same day must send nothing; the sleep gives a request time to
        // appear.
        dailyAlarm();
        Thread.sleep(500);
        assertEquals(1, requests("POST /scan/upload").size());
    }

    @Test public void appsUploadedBeforeAreLeftOut() throws Exception {
        String game = install("com.example.game", "game apk");
        uploadUntilRecorded(game);

        // Only the date is reset; the MD5s recorded by the first upload stay.
        SettingsStore.setString("day_of_virus_upload", "2000-01-01");
        String news = install("com.example.news", "news apk");
        // New APK text gives a new MD5, so the updated game counts as an app not uploaded before.
        String gameUpdate = install("com.example.game", "game apk, version 2");
        uploadUntilRecorded(news, gameUpdate);

        String second = requests("POST /scan/upload").get(1);
        // The first version's MD5 is already recorded, so the second upload leaves it out.
        assertFalse(second, second.contains(game));
        assertTrue(second, second.contains(news) && second.contains(gameUpdate));
    }

    @Test public void failedUploadRecordsNothingAndTheNextAlarmSendsAll() throws Exception {
        String game = install("com.example.game", "game apk");
        serveAt(nowhere());
        dailyAlarm();
        // A failed upload writes nothing to poll for, so the test waits a fixed 1.5 s before
        // checking.
        Thread.sleep(1500);
        assertEquals("2000-01-01", SettingsStore.getString("day_of_virus_upload", ""));
        assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().isEmpty());

        serveAt(url);
        uploadUntilRecorded(game);
        String upload = requests("POST /scan/upload").get(0);
        // Equal first and last positions mean the MD5 appears at most once; the next line checks
        // it appears at all.
        assertEquals("the game once, not once per load", upload.indexOf(game), upload.lastIndexOf(game));
        assertTrue(upload.contains(game));
    }

    @Test public void failureWithoutMessageIsOnlyLogged() throws Exception {
        // The nested class is named by its binary name with "$"; its no-argument constructor works
        // only if it needs no enclosing instance.
        Constructor<?> callback = Class.forName(UploadScanResultManager.class.getName() + "$UploadResponseCallback")
                .getDeclaredConstructor();
        callback.setAccessible(true);
        ((Callback) callback.newInstance()).onFailure(null, new IOException());
    }
}
