/*
 * Stores and reads illegal-access records in the IllegalAccessInfo table. Reading returns every
 * stored row. Each add is passed to TaskScheduler.run, builds a row with the package name and the
 * current time in milliseconds, saves it, and then posts an IllegalAccessChangedEvent so
 * subscribers can reload.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.model.event.IllegalAccessChangedEvent;
import antivirus2018.booster.cleaner.model.pojo.IllegalAccessInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Select;

import java.util.List;

import de.greenrobot.event.EventBus;

public class IllegalAccessDao {
  public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
    return new Select().from(IllegalAccessInfo.class).execute();
  }

  /**
   * No earlier row for the package is deleted first, so repeated calls each save a separate
   * timestamped row.
   */
  public static void addIllegalAccessInfo(final String packageName) {
    TaskScheduler.run(new Runnable() {
      @Override public void run() {
        IllegalAccessInfo info = new IllegalAccessInfo();
        info.packageName = packageName;
        info.timeStamp = System.currentTimeMillis();
        info.save();
        EventBus.getDefault().post(new IllegalAccessChangedEvent());
      }
    });
  }
}
