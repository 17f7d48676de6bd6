/*
 * Stores server configuration JSON as ServerConfigInfo rows. A save, run through
 * TaskScheduler.run, builds a new row holding the JSON. Reading returns whatever rows the table
 * holds.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.model.pojo.ServerConfigInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class ServerConfigDao {
	public static List<ServerConfigInfo> getConfiguration() {
		return new Select().from(ServerConfigInfo.class)
				.execute();
	}

	public static void removeConfigurationInfo() {
		try {
			// Deletes only rows whose primaryKey column equals "primary_key". Exceptions are
			// caught and dropped.
			new Delete().from(ServerConfigInfo.class)
					.where("primaryKey=?", "primary_key")
					.execute();
		} catch (Exception e) {

		}
	}

	public static void saveConfiguration(final String configJson) {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				ServerConfigInfo serverConfigInfo = new ServerConfigInfo();
				serverConfigInfo.dataJson = configJson;
				serverConfigInfo.save();
			}
		});
	}
}
