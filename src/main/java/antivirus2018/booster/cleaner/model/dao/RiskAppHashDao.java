/*
 * Tracks app hash codes already uploaded, using the RiskAppHashUploaded table. Reading returns
 * every stored hash and logs it. An add runs through TaskScheduler.run: it deletes any row with
 * the same hash and then saves a new one, so a repeated hash replaces the old row instead of
 * adding a second.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.pojo.RiskAppHashUploaded;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class RiskAppHashDao {
  public static List<String > getRiskAppHashcodeUploadedList() {
    List<RiskAppHashUploaded> list = new Select().from(RiskAppHashUploaded.class).execute();
    List<String> apps = new ArrayList<>();
    for (RiskAppHashUploaded app : list) {
      apps.add(app.appHashcode);
      // Writes one info-level log line per stored hash, each time the list is read.
      AppLog.i("RiskAppHashcodeUploadedDAO", app.appHashcode);
    }
    return apps;
  }

  public static void removeAppHashcode(String appHashcode) {
    try {
      // Any exception from the delete is swallowed, so callers cannot tell whether a row was
      // removed.
      new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode).execute();
    } catch (Exception e) {

    }
  }

  public static void addLoadedApp(final String appHashcode) {
    TaskScheduler.run(new Runnable() {
      @Override public void run() {
        removeAppHashcode(appHashcode);
        RiskAppHashUploaded app = new RiskAppHashUploaded();
        app.appHashcode = appHashcode;
        app.save();
      }
    });
  }

}
