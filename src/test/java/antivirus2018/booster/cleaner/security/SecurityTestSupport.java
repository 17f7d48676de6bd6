package antivirus2018.booster.cleaner.security;

import static antivirus2018.booster.cleaner.TestState.forget;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import antivirus2018.booster.cleaner.TestApps;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.ReceiverManager;
import antivirus2018.booster.cleaner.manager.UploadScanResultManager;
import antivirus2018.booster.cleaner.server.ServerTestBase;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;


/**
 * The phone for the security tests: installed apps whose APK files the test writes, the cloud
 * verdicts that the replacement server hands out for their MD5s, and a way to let the scan run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SecurityTestSupport {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** md5 -> "score virusName" lines the server answers with. */
    protected final Map<String, String> verdicts = new LinkedHashMap<>();

    @Before public void phone() {
        // The scan page loops its sound: an hour-long clip keeps the player from replaying within a test.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's singletons outlive the Application that Robolectric makes per test: the next test builds them anew. */
    @After public void forgetSingletons() throws Exception {
        forget(AppScanCache.class, "instance");
        forget(ReceiverManager.class, "instance");
        forget(UploadScanResultManager.class, "sInstance");
        forget(EventBus.class, "defaultInstance");
    }

    /** Installs a user app whose APK holds the given bytes; returns the APK's MD5. */
    protected String installApp(String packageName, String apkContent) throws Exception {
        return TestApps.installApk(packageName, tmp.newFile(packageName + ".apk"), apkContent);
    }

    /** Installs an app that the server's data names with the given score and virus name. */
    protected String installFlaggedApp(String packageName, int score, String virusName) throws Exception {
        String md5 = installApp(packageName, "apk of " + packageName);
        verdicts.put(md5, score + " " + virusName);
        return md5;
    }

    /** Points the app's server-address setting at the replacement server, handing out the verdicts set so far. */
    protected void startServer() throws Exception {
        ServerTestBase.serveAt(ServerHandle.serve(verdicts));
    }

    /** Points the app's server-address setting where no server answers. */
    protected void serverDown() throws Exception {
        ServerTestBase.serveAt(ServerTestBase.nowhere());
    }

    /** Runs the main looper forward (and gives the background pool real time) until done. */
    protected static void runUntil(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(final Activity activity, long timeoutMs) throws Exception {
        final Intent[] started = new Intent[1];
        runUntil("next activity of " + activity.getClass().getSimpleName(), timeoutMs, new Callable<Boolean>() {
            @Override public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
