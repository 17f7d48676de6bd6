/*
 * Sends a daily "retention" report with the first install time, the whole days since then and
 * today's day-of-year. On a 2xx answer it stores the day under "retention_day", and the callback
 * hears the result either way.
 */
package antivirus2018.booster.cleaner.action;

import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BasicParams;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import antivirus2018.booster.cleaner.common.ServerSetting;

/** Reports to the server that the app is still installed and used today (once a day). */
public class RetentionReportAction extends BaseAction {

    @Override
    protected void execute() {
        int today = DateUtil.getTodayDayInYear();
        JSONObject params = BasicParams.getBasicParam("retention");
        try {
            ApplicationEx app = ApplicationEx.getInstance();
            long installTime = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
            params.put("install_time", installTime);
            // Integer division floors to whole days: an install 36 hours ago gives 1.
            params.put("retention_days", (System.currentTimeMillis() - installTime) / DateUtils.DAY_IN_MILLIS);
            params.put("day", today);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean success = postJson(ServerSetting.PATH_REPORT_RETENTION, params);
        if (success) {
            SettingsStore.setInt("retention_day", today);
        }
        notifyFinish(success);
    }
}
