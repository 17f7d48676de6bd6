/*
 * Checks that adding a package that is already locked keeps a single row, so after a repeated add
 * the list holds a and b once each, and that removing a package drops its row. The list is sorted
 * before comparison so the order it is returned in doesn't matter. The removal is checked at once,
 * without drainTasks().
 */
package antivirus2018.booster.cleaner.model.dao;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class LockerAppDaoTest extends DaoTestBase {
	@Test public void addKeepsOneRowPerPackageAndRemoveDeletesIt() throws Exception {
		LockerAppDao.addLockerApp("com.example.a");
		LockerAppDao.addLockerApp("com.example.b");
		drainTasks();
		LockerAppDao.addLockerApp("com.example.a");
		drainTasks();

		Object[] apps = LockerAppDao.getLockerAppList().toArray();
		Arrays.sort(apps);
		assertEquals(Arrays.asList("com.example.a", "com.example.b"), Arrays.asList(apps));

		LockerAppDao.removeLockerApp("com.example.a");
		assertEquals(Collections.singletonList("com.example.b"), LockerAppDao.getLockerAppList());
	}
}
