/*
 * Persists security problems in the SecurityProblemInfo table, matched by package name. An add
 * deletes every row with the info's package name and then saves the info, so each package keeps
 * only its latest problem. The sync flag picks whether the delete and save run in the calling
 * thread or are wrapped in a Runnable for TaskScheduler.run.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {
  public static List<SecurityProblemInfo> getUnHandleProblem() {
    List<SecurityProblemInfo> problems = new ArrayList<>();
    try {
      // Any Exception or other Throwable from the query is caught and the list is left empty.
      // Callers therefore always get a list, never null.
      problems.addAll(new Select().from(SecurityProblemInfo.class).execute());
    } catch (Exception e) {

    } catch (Throwable e) {

    }

    return problems;
  }

  public static void addProblemInfo(final SecurityProblemInfo info, boolean sync) {
    if (sync) {
      // The delete must come before the save. In the other order, the row just saved would be
      // removed.
      deleteProblemInfo(info);
      saveProblemInfo(info);
    } else {
      TaskScheduler.run(new Runnable() {
        @Override public void run() {
          deleteProblemInfo(info);
          saveProblemInfo(info);
        }
      });
    }
  }

  public static void removeProblemInfo(final SecurityProblemInfo info, boolean sync) {
    if (sync) {
      deleteProblemInfo(info);
    } else {
      TaskScheduler.run(new Runnable() {
        @Override public void run() {
          deleteProblemInfo(info);
        }
      });
    }
  }

  private static void saveProblemInfo(SecurityProblemInfo info) {
    info.save();
  }

  private static void deleteProblemInfo(SecurityProblemInfo info) {
    try {
      new Delete().from(SecurityProblemInfo.class)
          .where("packageName=?", info.packageName)
          .execute();
    } catch (Exception e) {

    }
  }
}
