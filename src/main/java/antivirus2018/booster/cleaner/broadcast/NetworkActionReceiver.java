/*
 * Opens the network status screen in a new task, with back_to_main set and a fixed parent_type
 * label, then dismisses the system bar. Unlike the other toolbar receivers, it stores no
 * timestamp.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.MemoryUtils;

public class NetworkActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent jumpIntent = IntentFactory.createActivityStartIntent(context, NetworkStatusActivity.class);
        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        jumpIntent.putExtra("back_to_main", true);
        jumpIntent.putExtra("parent_type", "\u5b9e\u65f6\u7f51\u901f\u9875\u9762-\u5de5\u5177\u680f");
        context.startActivity(jumpIntent);
        MemoryUtils.dismissSystemBar();
    }
}
