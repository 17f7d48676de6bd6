/*
 * Builds a daily "activity" report holding today's day-of-year and posts it on a worker thread
 * through postJson. On a 2xx answer it stores that day under "activity_day", and the callback
 * hears the outcome either way.
 */
package antivirus2018.booster.cleaner.action;

import antivirus2018.booster.cleaner.common.BasicParams;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import antivirus2018.booster.cleaner.common.ServerSetting;

/** Reports to the server that the user opened the app today (once a day). */
public class ActivityReportAction extends BaseAction {

    @Override
    protected void execute() {
        int today = DateUtil.getTodayDayInYear();
        JSONObject params = BasicParams.getBasicParam("activity");
        try {
            params.put("day", today);
        } catch (JSONException e) {
            // A failed put still lets the report go out with the basic params and no "day".
            e.printStackTrace();
        }
        boolean success = postJson(ServerSetting.PATH_REPORT_ACTIVITY, params);
        if (success) {
            SettingsStore.setInt("activity_day", today);
        }
        notifyFinish(success);
    }
}
