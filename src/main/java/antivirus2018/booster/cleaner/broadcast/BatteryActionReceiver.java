/*
 * Opens the battery-saving screen in a new task, records the current time under
 * toolbar_battery_action_time, and then dismisses the system bar.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.common.MemoryUtils;

public class BatteryActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent jumpIntent = IntentFactory.createActivityStartIntent(context, BatterySaveActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
        // parent_type is a fixed source label, and back_to_main is set true for the target screen
        // to read.
        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        jumpIntent.putExtra("back_to_main", true);
        jumpIntent.putExtra("parent_type", "\u7701\u7535\u9875\u9762-\u5de5\u5177\u680f");
        SettingsStore.setLong("toolbar_battery_action_time", System.currentTimeMillis());
        context.startActivity(jumpIntent);
        MemoryUtils.dismissSystemBar();
    }
}
