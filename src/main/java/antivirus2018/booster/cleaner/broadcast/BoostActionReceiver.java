/*
 * Opens the boost result screen in a new task, records the current time under
 * toolbar_boost_action_time, and then dismisses the system bar.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.common.MemoryUtils;

public class BoostActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent jumpIntent = IntentFactory.createActivityStartIntent(context, BoostResultActivity.class);
        // A receiver's context is not an Activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
        // The fixed parent_type label and back_to_main are passed for the target screen to read.
        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        jumpIntent.putExtra("parent_type", "\u52a0\u901f\u9875\u9762-\u5de5\u5177\u680f");
        jumpIntent.putExtra("back_to_main", true);
        SettingsStore.setLong("toolbar_boost_action_time", System.currentTimeMillis());
        context.startActivity(jumpIntent);
        MemoryUtils.dismissSystemBar();
    }
}
