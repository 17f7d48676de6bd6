/*
 * Checks that RiskAppHashDao stores a hash string only once when it is added twice. Each add is
 * drained before the next, so the second add runs after the first is stored. removeAppHashcode
 * must then leave the uploaded list empty.
 */
package antivirus2018.booster.cleaner.model.dao;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class RiskAppHashDaoTest extends DaoTestBase {
	@Test public void sameHashIsStoredOnceAndCanBeRemoved() throws Exception {
		RiskAppHashDao.addLoadedApp("5d41402abc4b2a76b9719d911017c592");
		drainTasks();
		RiskAppHashDao.addLoadedApp("5d41402abc4b2a76b9719d911017c592");
		drainTasks();
		assertEquals(Collections.singletonList("5d41402abc4b2a76b9719d911017c592"),
				RiskAppHashDao.getRiskAppHashcodeUploadedList());

		RiskAppHashDao.removeAppHashcode("5d41402abc4b2a76b9719d911017c592");
		assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().isEmpty());
	}
}
