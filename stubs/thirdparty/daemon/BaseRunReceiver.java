// Stand-in for the keep-alive daemon library: the receiver its watchdog wakes the process with; it
// does no work.
package thirdparty.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseRunReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
