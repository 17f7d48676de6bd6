/*
 * Gives the app one set of static calls for running work on a background pool, after a delay, at a
 * fixed rate, on the UI thread or in a serial queue. Every method hands its task straight to a
 * single TaskExecutor that is created when the class loads and shared by all callers, so any
 * scheduling rules come from that executor.
 */
package antivirus2018.booster.cleaner.task;

/**
 * Static front of one TaskExecutor: background pool, scheduled pool, UI thread and serial queue.
 */
public class TaskScheduler {

	/**
	 * The one executor behind every method here; all callers share its pools and queue.
	 */
	private static final TaskExecutor executor = new TaskExecutor(4, 8, 2);

	public static void run(Runnable task) {
		executor.executeTask(task);
	}

	public static void schedule(long millis, Runnable task) {
		executor.scheduleTask(millis, task);
	}

	public static void runOnUiThread(Runnable task) {
		executor.runTaskOnUiThread(task);
	}

	public static void scheduleTaskOnUiThread(long millis, Runnable task) {
		executor.scheduleTaskOnUiThread(millis, task);
	}

	public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long initialDelay, long delay, Runnable task) {
		executor.scheduleTaskAtFixedRateIgnoringTaskRunningTime(initialDelay, delay, task);
	}

	public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long initialDelay, long delay, Runnable task) {
		executor.scheduleTaskAtFixedRateIncludingTaskRunningTime(initialDelay, delay, task);
	}

	/**
	 * Returns the executor's own result for removing a task that was scheduled earlier.
	 */
	public static boolean removeScheduledTask(Runnable task) {
		return executor.removeScheduledTask(task);
	}

	/**
	 * Passes the task to the executor's queue rather than to the background pool that run uses.
	 */
	public static void scheduleInQueue(Runnable task) {
		executor.scheduleOnQueue(task);
	}
}
