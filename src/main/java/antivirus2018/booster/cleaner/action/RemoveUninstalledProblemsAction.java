package antivirus2018.booster.cleaner.action;

import android.content.pm.PackageManager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;

/** Drops the stored security problems of apps that are no longer installed. */
public class RemoveUninstalledProblemsAction extends BaseAction {

    @Override
    protected void execute() {
        PackageManager pm = ApplicationEx.getInstance().getPackageManager();
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            if (info.packageName == null) {
                continue;
            }
            try {
                pm.getPackageInfo(info.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                SecurityProblemDao.removeProblemInfo(info, true);
            }
        }
    }
}
