/*
 * Opens a security scan screen from a broadcast. When SecurityProblemDao reports unhandled
 * problems, it opens the result screen with those problems; otherwise it opens a fresh scan
 * screen. Both paths start a new task, set back_to_main and the same fixed parent_type label, and
 * then dismiss the system bar.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanResultActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.MemoryUtils;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        List<SecurityProblemInfo> problems = SecurityProblemDao.getUnHandleProblem();
        if (problems.size() > 0) {
            Intent jumpIntent = IntentFactory.createActivityStartIntent(context, SecurityScanResultActivity.class);
            // Copying into an ArrayList gives a Serializable container, so putExtra's Serializable
            // overload applies whatever List type the DAO returns.
            jumpIntent.putExtra("unHandle_problem", new ArrayList<>(problems));
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            jumpIntent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            jumpIntent.putExtra("back_to_main", true);
            context.startActivity(jumpIntent);
        } else {
            Intent jumpIntent = IntentFactory.createActivityStartIntent(context, SecurityScanActivity.class);
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            jumpIntent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            jumpIntent.putExtra("back_to_main", true);
            context.startActivity(jumpIntent);
        }
        MemoryUtils.dismissSystemBar();
    }
}
