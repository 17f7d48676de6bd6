/*
 * Tests the app's update check against the replacement server's GET /update answer. A background
 * check with a newer version posts notification 256 and stores "last_check_notify_time". A
 * screen-on while the home screen is up shows the UpdateDialog instead, storing
 * "last_check_dialog_time" and posting no notification. A same-version or error answer shows
 * nothing and stores no time. The @Before zeroes both times so each check is due.
 */
package antivirus2018.booster.cleaner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.UpdateChecker;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.service.LionWorkService;
import antivirus2018.booster.cleaner.view.dialog.UpdateDialog;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class UpdateTest extends ServerTestBase {
    /**
     * Shadow of the application's NotificationManager; getNotification(256) stays null until the
     * update notification is posted.
     */
    ShadowNotificationManager notifications;

    @Before public void notCheckedToday() {
        SettingsStore.setLong("last_check_dialog_time", 0L);
        SettingsStore.setLong("last_check_notify_time", 0L);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test public void newerVersionFromTheBackgroundIsNotified() throws Exception {
        UpdateChecker.getsInstance().checkUpdate(RuntimeEnvironment.getApplication());
        runUntil("update notification", new Callable<Boolean>() {
            @Override public Boolean call() {
                return notifications.getNotification(256) != null;
            }
        });
        assertTrue(DateUtil.isToday(SettingsStore.getLong("last_check_notify_time", 0)));
        // The check sends the app's package name as the pkg query parameter.
        assertTrue(requests("GET /update").get(0).contains("pkg=com.avasto.antivirus"));
    }

    /** A screen-on while the home screen is shown checks for an update, and the home screen shows the update dialog. */
    @Test public void newerVersionOnTheHomeScreenShowsTheDialog() throws Exception {
        // setup() takes the home screen through create, start and resume, so it is showing when
        // the screen-on event arrives.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(LionWorkService.class).create();
        // The screen-on event is posted on EventBus after the service is created, which starts
        // this test's check.
        EventBus.getDefault().post(new ScreenOnEvent());
        runUntil("update dialog", new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof UpdateDialog;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The header text comes from the stub update.json that the base class copies in before
        // each test.
        assertEquals("New version 2.0", ((TextView) dialog.findViewById(R.id.update_header)).getText().toString());
        assertTrue(DateUtil.isToday(SettingsStore.getLong("last_check_dialog_time", 0)));
        // The dialog path posts no notification for the same update.
        assertNull(notifications.getNotification(256));

        dialog.findViewById(R.id.update_check).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The dialog's button opens the store page for the app's package.
        assertEquals("market://details?id=com.avasto.antivirus", store.getDataString());
    }

    @Test public void sameVersionOrErrorAnswerShowsNothing() throws Exception {
        // An answer with version_code 0, which the test treats as no newer version.
        writeData("update.json", "{\"version_code\":0,\"version_name\":\"1.0\"}");
        checkAndWait(1);
        // Without update.json the server has nothing to return, which the test uses as its error
        // answer.
        deleteData("update.json");
        checkAndWait(2);
        assertNull(notifications.getNotification(256));
        // Neither answer led to a notification, so the notify time stays at the 0 the @Before
        // stored.
        assertEquals(0, SettingsStore.getLong("last_check_notify_time", 0));
    }

    /**
     * Waits for the given number of requests, since a no-update answer leaves nothing else to
     * poll. The sleep and the looper idle let the answer's handling, on both background and main
     * threads, finish before the assertions.
     */
    private static void checkAndWait(final int requests) throws Exception {
        UpdateChecker.getsInstance().checkUpdate(RuntimeEnvironment.getApplication());
        runUntil("answer " + requests, new Callable<Boolean>() {
            @Override public Boolean call() {
                return requests("GET /update").size() == requests;
            }
        });
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
