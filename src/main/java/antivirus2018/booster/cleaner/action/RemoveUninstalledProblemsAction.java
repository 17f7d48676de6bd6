/*
 * Walks the unhandled security problems from SecurityProblemDao on a worker thread and removes
 * each one whose package PackageUtils no longer finds installed; problems with a null package name
 * are left alone.
 */
package antivirus2018.booster.cleaner.action;

import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;

/** Drops the stored security problems of apps that are no longer installed. */
public class RemoveUninstalledProblemsAction extends BaseAction {

    @Override
    protected void execute() {
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            if (info.packageName != null && !PackageUtils.isAppInstalled(info.packageName)) {
                SecurityProblemDao.removeProblemInfo(info, true);
            }
        }
    }
}
