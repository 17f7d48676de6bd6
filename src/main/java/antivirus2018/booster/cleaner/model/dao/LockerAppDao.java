/*
 * Keeps the locked apps' package names in the LockerApp table. Reading maps each stored row to its
 * package name. An add runs through TaskScheduler.run: it deletes any row with the same name,
 * saves a new one, and posts a LockListChangedEvent, so adding the same name again replaces the
 * row instead of duplicating it.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.model.event.LockListChangedEvent;
import antivirus2018.booster.cleaner.model.pojo.LockerApp;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class LockerAppDao {
	public static List<String> getLockerAppList() {
		List<LockerApp> list = new Select().from(LockerApp.class).execute();
		List<String> apps = new ArrayList<String>();
		for (LockerApp app : list) {
			apps.add(app.packageName);
		}
		return apps;
	}

	/**
	 * Any exception from the delete is caught and dropped, so a failed query or a missing package
	 * returns quietly.
	 */
	public static void removeLockerApp(String packageName) {
		try {
			new Delete().from(LockerApp.class).where("packageName=?", packageName).execute();
		} catch (Exception e) {

		}
	}

	public static void addLockerApp(final String packageName) {
		TaskScheduler.run(new Runnable() {
			@Override public void run() {
				removeLockerApp(packageName);
				LockerApp app = new LockerApp();
				app.packageName = packageName;
				app.save();
				EventBus.getDefault().post(new LockListChangedEvent());
			}
		});
	}

}
