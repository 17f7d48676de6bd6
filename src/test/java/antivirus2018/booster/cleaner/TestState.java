package antivirus2018.booster.cleaner;

import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.lang.reflect.Field;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/** The app's static state and background pool, which outlive a test in Robolectric's sandbox. */
public final class TestState {
	private TestState() {
	}

	/** Drops a singleton (or other static field), so that its next use makes it anew. */
	public static void forget(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Waits until TaskScheduler's pool (4 threads) has run what was queued before: every thread blocks in one of these. */
	public static void drainTasks() throws Exception {
		final CyclicBarrier barrier = new CyclicBarrier(4 + 1);
		for (int i = 0; i < 4; i++) {
			TaskScheduler.run(new Runnable() {
				@Override public void run() {
					try {
						barrier.await(5, TimeUnit.SECONDS);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		barrier.await(5, TimeUnit.SECONDS);
	}
}
