/*
 * Gives callers four ways to run a Runnable. They are a minimum-priority thread pool, an optional
 * scheduled pool whose repeating tasks are tracked for cancellation, the main thread's Handler,
 * and one serial thread that runs queued tasks in order. The constructor builds all four and
 * starts the serial thread, and every submit method ignores a null task.
 */
package antivirus2018.booster.cleaner.task;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	/**
	 * Pool threads above the core count end after 60 idle seconds.
	 */
	private final static Long keepAliveSeconds = 60L;
	private ExecutorService executor;
    private ScheduledThreadPoolExecutor scheduledExecutor;
	private Handler mainHandler;
	private SerialTaskThread serialThread;
    /**
     * Repeating futures keyed by the runnable's hashCode and guarded by lock, so each key has at
     * most one schedule.
     */
    private Map<Integer, Object> scheduledTasks = new HashMap<>();
    private Object lock = new Object();

	public TaskExecutor(int corePoolSize, int maxThreads, int scheduledThreads) {

		// The work queue is unbounded, so the pool never grows past corePoolSize. With core 2 and
		// max 5, a third concurrent task waits in the queue.
		executor = new ThreadPoolExecutor(corePoolSize, maxThreads, keepAliveSeconds,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new PriorityThreadFactory(Thread.MIN_PRIORITY));
        if (scheduledThreads > 0) scheduledExecutor = new ScheduledThreadPoolExecutor(scheduledThreads);

		mainHandler = new Handler(Looper.getMainLooper());
		serialThread = new SerialTaskThread(TaskScheduler.class.getName());
		serialThread.start();
	}

	public void executeTask(Runnable requestRunnable) {

		if (requestRunnable == null) {
			return;
		}

		executor.execute(requestRunnable);
	}

	public void scheduleTask(long millis, Runnable requestRunnable) {

		if (requestRunnable == null) {
			return;
		}

		// One-shot delays are not recorded in scheduledTasks, so removeScheduledTask cannot cancel
		// them.
		scheduledExecutor.schedule(requestRunnable, millis, TimeUnit.MILLISECONDS);
	}

    public void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initialDelay, long delay, Runnable requestRunnable) {
        if (null == requestRunnable) {
            return;
        }
        synchronized (lock) {
            // A repeat call with the same runnable is ignored. Fixed rate spaces the start times:
            // with delay 1000 and a 300 ms run, runs start at 0, 1000 and 2000.
            if (!scheduledTasks.containsKey(requestRunnable.hashCode()))
                scheduledTasks.put(requestRunnable.hashCode(), scheduledExecutor.scheduleAtFixedRate(requestRunnable, initialDelay, delay, TimeUnit.MILLISECONDS));
        }
    }

    public void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initialDelay, long delay, Runnable requestRunnable) {
        if (null == requestRunnable) {
            return;
        }
        synchronized (lock) {
            // Fixed delay counts from the end of each run: with delay 1000 and a 300 ms run, runs
            // start at 0, 1300 and 2600.
            if (!scheduledTasks.containsKey(requestRunnable.hashCode()))
                scheduledTasks.put(requestRunnable.hashCode(), scheduledExecutor.scheduleWithFixedDelay(requestRunnable, initialDelay, delay, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Cancels the task with interrupt and forgets the entry. It returns false for null or for a
     * runnable never registered by the two fixed-schedule methods.
     */
    public boolean removeScheduledTask(Runnable requestRunnable) {
        boolean ret = false;
        if (null == requestRunnable) return ret;
        synchronized (lock) {
            if (scheduledTasks.containsKey(requestRunnable.hashCode())) {
                ScheduledFuture future  = (ScheduledFuture) scheduledTasks.get(requestRunnable.hashCode());
                future.cancel(true);
                scheduledTasks.remove(requestRunnable.hashCode());
                ret = true;
            }
        }
        return ret;
    }

	public void scheduleTaskOnUiThread(long millis, Runnable requestRunnable) {

		if (requestRunnable == null) {
			return;
		}

		mainHandler.postDelayed(requestRunnable, millis);
	}

	public void runTaskOnUiThread(Runnable requestRunnable) {

		if (requestRunnable == null) {
			return;
		}

		mainHandler.post(requestRunnable);
	}

	public void scheduleOnQueue(Runnable requestRunnable) {
		if (requestRunnable == null) {
			return;
		}

		// Tasks run one at a time, in the order they were submitted, on the serial thread.
		serialThread.scheduleTask(requestRunnable);
	}
}
