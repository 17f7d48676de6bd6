/*
 * Tests the daily retention and activity reports that RetentionReporter sends to the replacement
 * server. A report counts as sent for the day once SettingsStore holds today's day-of-year under
 * "retention_day" or "activity_day". Tests therefore store yesterday to make a report due and poll
 * for today. The retry test points the app at a dead port, finds the retry that the failure queued
 * in TaskScheduler's ScheduledThreadPoolExecutor by its delay, removes it and runs it by hand, so
 * no test waits real minutes. Reflection reaches that pool and RetentionReporter's static flags
 * and counters, which outlive each test.
 */
package antivirus2018.booster.cleaner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.diagnostics.RetentionReporter;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.task.TaskExecutor;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

public class ReportTest extends ServerTestBase {
    static final int TODAY = DateUtil.getTodayDayInYear();

    /**
     * A poll condition that holds once the key stores TODAY; an absent key reads as 0.
     */
    private static Callable<Boolean> stored(final String key) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return SettingsStore.getInt(key, 0) == TODAY;
            }
        };
    }

    /**
     * A failed report of an earlier test's app start (no server there) keeps its retry chain in the statics and its
     * retry in the scheduler's queue.
     */
    @Before public void noReportInProgress() throws Exception {
        // Clearing the queue leaves retries() seeing only retries queued in this test.
        scheduledPool().getQueue().clear();
        // A set in-progress flag makes a report call start nothing, as the retry test shows, so
        // both flags are cleared.
        for (String name : new String[] {"retentionInProgress", "activityInProgress"}) {
            Field field = RetentionReporter.class.getDeclaredField(name);
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(false);
        }
        // Zeroed attempt counters make the first retry delay 5 minutes again.
        for (String name : new String[] {"retentionAttempts", "activityAttempts"}) {
            Field field = RetentionReporter.class.getDeclaredField(name);
            field.setAccessible(true);
            ((AtomicInteger) field.get(null)).set(0);
        }
    }

    @Test public void reportsSendOncePerDay() throws Exception {
        SettingsStore.setInt("retention_day", TODAY - 1);
        SettingsStore.setInt("activity_day", TODAY - 1);
        RetentionReporter.reportRetention();
        RetentionReporter.reportActivity();
        runUntil("retention day stored", stored("retention_day"));
        runUntil("activity day stored", stored("activity_day"));

        String retention = requests("POST /report/retention").get(0);
        assertTrue(retention, retention.contains("\"type\":\"retention\"") && retention.contains("\"install_time\""));
        // The activity body carries today's day-of-year as "day".
        assertTrue(requests("POST /report/activity").get(0).contains("\"day\":" + TODAY));

        // Both days now hold TODAY, so these calls must send nothing; the sleep gives any stray
        // request time to reach the log.
        RetentionReporter.reportRetention();
        RetentionReporter.reportActivity();
        Thread.sleep(300);
        assertEquals(1, requests("POST /report/retention").size());
        assertEquals(1, requests("POST /report/activity").size());
    }

    @Test public void failedReportRetriesAfterGrowingDelays() throws Exception {
        SettingsStore.setInt("retention_day", TODAY - 1);
        // nowhere() returns a loopback port that was just freed, so the report's connection fails.
        serveAt(nowhere());
        RetentionReporter.reportRetention();
        // The first failure queues a retry about 5 minutes ahead; taking it out of the queue keeps
        // the pool from ever running it.
        RunnableScheduledFuture<?> retry = takeRetry(5);
        // The failure leaves yesterday stored, so the report stays due.
        assertEquals(TODAY - 1, SettingsStore.getInt("retention_day", 0));
        RetentionReporter.reportRetention();
        // The in-progress flag stays set while a retry is pending, so this call queues no second
        // 5-minute retry.
        assertEquals("a report while retrying starts nothing new", 0, retries(5).length);

        // Run by hand while the server is still unreachable, the retry fails again, and the next
        // delay grows from 5 to 10 minutes.
        retry.run();
        retry = takeRetry(10);

        serveAt(url);
        // No wait follows, so the retry's send and its write of today finish inside run().
        retry.run();
        assertEquals(TODAY, SettingsStore.getInt("retention_day", 0));
        assertEquals(1, requests("POST /report/retention").size());

        // After a success the retry chain is over, so a newly due report goes out at once, not
        // after a delay.
        SettingsStore.setInt("retention_day", TODAY - 1);
        RetentionReporter.reportRetention();
        runUntil("next day's report, sent at once", stored("retention_day"));
        assertEquals(2, requests("POST /report/retention").size());
    }

    /** Waits for the retry that the failure queued the given minutes ahead, and takes it out of the queue. */
    private static RunnableScheduledFuture<?> takeRetry(final int minutes) throws Exception {
        // A one-element array lets the anonymous Callable hand the found future back to this
        // method.
        final RunnableScheduledFuture<?>[] found = new RunnableScheduledFuture<?>[1];
        runUntil("retry in " + minutes + " min", new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                RunnableScheduledFuture<?>[] queued = retries(minutes);
                // Only a single match counts; two retries in the same window would keep the poll
                // waiting.
                found[0] = queued.length == 1 ? queued[0] : null;
                return found[0] != null;
            }
        });
        // remove() returns true only if the task was still queued, so this also proves the pool
        // had not taken it.
        assertTrue(scheduledPool().remove(found[0]));
        return found[0];
    }

    /** The scheduled tasks due between minutes - 1 and minutes from now. */
    private static RunnableScheduledFuture<?>[] retries(int minutes) throws Exception {
        List<RunnableScheduledFuture<?>> due = new ArrayList<>();
        for (Runnable task : scheduledPool().getQueue()) {
            // getDelay in MINUTES truncates: a retry queued 5 minutes ahead and polled 2 s later
            // has 4 min 58 s left, reads 4 and falls in the window [4, 5).
            long delay = ((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.MINUTES);
            if (delay >= minutes - 1 && delay < minutes) due.add((RunnableScheduledFuture<?>) task);
        }
        return due.toArray(new RunnableScheduledFuture<?>[0]);
    }

    private static ScheduledThreadPoolExecutor scheduledPool() throws Exception {
        // TaskScheduler's static executor field holds a TaskExecutor, whose scheduledExecutor
        // field holds the pool.
        Field executor = TaskScheduler.class.getDeclaredField("executor");
        executor.setAccessible(true);
        Field pool = TaskExecutor.class.getDeclaredField("scheduledExecutor");
        pool.setAccessible(true);
        return (ScheduledThreadPoolExecutor) pool.get(executor.get(null));
    }
}
