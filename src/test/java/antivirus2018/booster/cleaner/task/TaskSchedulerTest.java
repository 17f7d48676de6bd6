/*
 * Exercises TaskScheduler under Robolectric: background and delayed runs, a fixed-rate task until
 * it is removed, queue order past a failing task, and posts to the UI thread. The background tests
 * wait on latches with a five-second limit, so a task that never runs fails the test instead of
 * hanging it. The UI test advances the main Looper's shadow clock by hand.
 */
package antivirus2018.booster.cleaner.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskSchedulerTest {
	@Test public void runAndScheduleExecuteInBackground() throws Exception {
		final CountDownLatch done = new CountDownLatch(2);
		final AtomicReference<Thread> ranOn = new AtomicReference<>();
		Runnable task = new Runnable() {
			@Override public void run() {
				ranOn.set(Thread.currentThread());
				done.countDown();
			}
		};
		long start = System.currentTimeMillis();
		TaskScheduler.run(task);
		TaskScheduler.schedule(200, task);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Passes only once the scheduled call has waited out its 200 ms delay, since the latch
		// needs both runs before it opens.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertNotSame(Thread.currentThread(), ranOn.get());
	}

	@Test public void fixedRateTaskRepeatsUntilRemoved() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch threeRuns = new CountDownLatch(3);
		Runnable task = new Runnable() {
			@Override public void run() {
				runs.incrementAndGet();
				threeRuns.countDown();
			}
		};
		TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 20, task);
		assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
		assertTrue(TaskScheduler.removeScheduledTask(task));
		// Removing a task that is no longer scheduled reports false.
		assertFalse(TaskScheduler.removeScheduledTask(task));
		// The pause lets a run already under way at removal finish before the count is taken.
		Thread.sleep(50);
		int stoppedAt = runs.get();
		Thread.sleep(100);
		// No run may follow within 100 ms, which is five 20 ms periods.
		assertEquals(stoppedAt, runs.get());
	}

	@Test public void queuedTasksRunInOrder() throws Exception {
		final List<Integer> order = new ArrayList<>();
		final CountDownLatch done = new CountDownLatch(3);
		// This task throws; the three tasks after it must still run, in order.
		TaskScheduler.scheduleInQueue(new Runnable() {
			@Override public void run() {
				throw new IllegalStateException("a failing task");
			}
		});
		for (int i = 0; i < 3; i++) {
			final int n = i;
			TaskScheduler.scheduleInQueue(new Runnable() {
				@Override public void run() {
					order.add(n);
					done.countDown();
				}
			});
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The latch's countDown and await make the other thread's writes to the plain ArrayList
		// visible here.
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	@Test public void uiTasksRunOnTheMainLooperWhenDue() {
		final List<String> ran = new ArrayList<>();
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override public void run() {
				ran.add("now");
			}
		});
		TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
			@Override public void run() {
				ran.add("later");
			}
		});
		// idle runs only what is due now, so the 500 ms task stays queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("now"), ran);
		// Moving the clock forward by the full delay makes the later task due.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("now", "later"), ran);
	}
}
