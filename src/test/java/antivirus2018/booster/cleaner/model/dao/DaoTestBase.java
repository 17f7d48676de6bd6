/*
 * Gives DAO tests a fresh ActiveAndroid database. Before each test the database is initialized on
 * the plain Application with the name and version 2 set here, and after each test it is disposed.
 * Subclasses call the DAOs' static methods directly and drain queued tasks before reading back.
 */
package antivirus2018.booster.cleaner.model.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Opens the database as ApplicationEx does; TestState.drainTasks() waits for the tasks the DAOs queued. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class DaoTestBase {
	@Before public void openDatabase() {
		ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
				.setDatabaseName("power_antivirus.db").setDatabaseVersion(2).create());
	}

	@After public void closeDatabase() {
		ActiveAndroid.dispose();
	}
}
