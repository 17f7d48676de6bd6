/*
 * Checks that IllegalAccessDao keeps one row per report, not per package. Two reports of the same
 * package must give two rows, each with that package and a time stamp no earlier than the test's
 * start. drainTasks() runs the queued inserts before the list is read.
 */
package antivirus2018.booster.cleaner.model.dao;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antivirus2018.booster.cleaner.model.pojo.IllegalAccessInfo;

import java.util.List;

import org.junit.Test;

public class IllegalAccessDaoTest extends DaoTestBase {
	@Test public void everyReportIsKeptWithItsTime() throws Exception {
		long before = System.currentTimeMillis();
		IllegalAccessDao.addIllegalAccessInfo("com.example.a");
		IllegalAccessDao.addIllegalAccessInfo("com.example.a");
		drainTasks();

		List<IllegalAccessInfo> list = IllegalAccessDao.getIllegalAccessInfoList();
		assertEquals(2, list.size());
		for (IllegalAccessInfo info : list) {
			assertEquals("com.example.a", info.packageName);
			assertTrue(info.timeStamp >= before);
		}
	}
}
