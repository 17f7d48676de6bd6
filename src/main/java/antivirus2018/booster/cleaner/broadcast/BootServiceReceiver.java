/*
 * For any broadcast it receives, starts the app's services through
 * ServiceStarter.startAllServiceIfNeed, without inspecting the intent.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.manager.ServiceStarter;

public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startAllServiceIfNeed(context);
    }
}
