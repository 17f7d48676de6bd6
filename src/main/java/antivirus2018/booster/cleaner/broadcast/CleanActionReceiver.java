/*
 * Opens the junk-clean screen in a new task, records the current time under
 * toolbar_clean_action_time, and then dismisses the system bar.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.common.MemoryUtils;

public class CleanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent jumpIntent = IntentFactory.createActivityStartIntent(context, JunkCleanActivity.class);
        // The NEW_TASK flag is required to start an activity from a receiver's non-Activity
        // context. parent_type is a fixed label, and back_to_main is set true for the screen to
        // read.
        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        jumpIntent.putExtra("parent_type", "\u5783\u573e\u6e05\u7406-\u5de5\u5177\u680f");
        SettingsStore.setLong("toolbar_clean_action_time", System.currentTimeMillis());
        jumpIntent.putExtra("back_to_main", true);
        context.startActivity(jumpIntent);
        MemoryUtils.dismissSystemBar();
    }
}
