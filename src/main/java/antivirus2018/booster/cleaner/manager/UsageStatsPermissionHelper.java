/*
 * Checks and requests the usage-access permission. isStatAccessPermissionAllow asks AppOpsManager
 * about the get-usage-stats op for this app's uid, and can also require ForegroundAppMonitor to
 * return a non-empty top package. requestStatAccessPermission opens the system Usage Access
 * settings when that full check fails.
 */
package antivirus2018.booster.cleaner.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.ToastUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

import com.avasto.antivirus.R;

public class UsageStatsPermissionHelper {
    public UsageStatsPermissionHelper() {
    }

    @TargetApi(19)
    public static boolean isStatAccessPermissionAllow(Context context, boolean checkTopActivity) {
        boolean allow = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
            // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
            // MODE_DEFAULT or MODE_IGNORED give false.
            int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);
            allow = mode == AppOpsManager.MODE_ALLOWED;
            // The op can report allowed while the foreground lookup still yields nothing; this
            // second check then turns the result false.
            if(allow && checkTopActivity) {
                String topActivityChecked = ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context);
                if(StringUtils.isEmpty(topActivityChecked)) {
                    allow = false;
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            // 任何异常都返回当前已得到的结果
            return allow;
        }
    }

    @TargetApi(21)
    public static boolean requestStatAccessPermission(Activity activity) {
        boolean success = true;
        // Returns true when access is already allowed and when the settings screen opened. It
        // returns false only when startActivityForResult throws, after showing a toast. Request
        // code 4096 identifies the result in the activity's onActivityResult.
        if(!isStatAccessPermissionAllow(activity, true)) {
            try {
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                activity.startActivityForResult(intent, 4096);
            } catch (Exception e) {
                success = false;
                ToastUtil.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
            }

            return success;
        } else {
            return success;
        }
    }
}
