package antivirus2018.booster.cleaner.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread names are "optimize-master-pool-<pool>-thread-<n>". Threads are non-daemon and use the
 * priority given here.
 */
public class PriorityThreadFactory implements ThreadFactory {
	/**
	 * The next pool number.
	 */
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	/**
	 * The next thread number.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	/**
	 * Current thread group.
	 */
	private final ThreadGroup group;
	/**
	 * Thread name prefix.
	 */
	private final String namePrefix;
	/**
	 * Current thread priority. Default is 5, the highest is 10.
	 */
	private int priority = Thread.NORM_PRIORITY;

	public PriorityThreadFactory(int priority) {
		this.priority = priority;
		SecurityManager s = System.getSecurityManager();
		group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
				.getThreadGroup();
		namePrefix = "optimize-master-pool-" + poolNumber.getAndIncrement() + "-thread-";
	}

	@Override
	public Thread newThread(Runnable r) {
		// A stack size of 0 means the platform default.
		Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
		// New threads inherit daemon status from the creating thread, so it is reset here.
		if (t.isDaemon()) {
			t.setDaemon(false);
		}
		// Throws IllegalArgumentException outside 1 to 10, and is capped at the thread group's
		// maximum.
		t.setPriority(priority);
		return t;
	}
}
