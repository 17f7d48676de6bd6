/*
 * Checks that a saved configuration JSON is read back as exactly one row holding the same text
 * under the primaryKey value primary_key. It also checks that removeConfigurationInfo leaves no
 * rows. The save is drained before reading; the removal is checked at once.
 */
package antivirus2018.booster.cleaner.model.dao;

import static antivirus2018.booster.cleaner.TestState.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antivirus2018.booster.cleaner.model.pojo.ServerConfigInfo;

import java.util.List;

import org.junit.Test;

public class ServerConfigDaoTest extends DaoTestBase {
	@Test public void savedConfigIsReadBackAndRemoved() throws Exception {
		ServerConfigDao.saveConfiguration("{\"rate\":true}");
		drainTasks();

		List<ServerConfigInfo> list = ServerConfigDao.getConfiguration();
		assertEquals(1, list.size());
		assertEquals("{\"rate\":true}", list.get(0).dataJson);
		assertEquals("primary_key", list.get(0).primaryKey);

		ServerConfigDao.removeConfigurationInfo();
		assertTrue(ServerConfigDao.getConfiguration().isEmpty());
	}
}
