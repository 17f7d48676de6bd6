package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Opens the database as ApplicationEx does; drain() waits for the tasks the DAOs queued. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class DaoTestBase {
	/** TaskScheduler's pool has this many threads. */
	private static final int POOL_THREADS = 4;

	@Before public void openDatabase() {
		ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
				.setDatabaseName("power_antivirus.db").setDatabaseVersion(2).create());
	}

	@After public void closeDatabase() {
		ActiveAndroid.dispose();
	}

	/** Once every pool thread is blocked in one of these tasks, all tasks queued before have ended. */
	static void drain() throws Exception {
		final CyclicBarrier barrier = new CyclicBarrier(POOL_THREADS + 1);
		for (int i = 0; i < POOL_THREADS; i++) {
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
