/*
 * Turns screen-on and screen-off broadcasts into ScreenOnEvent and ScreenOffEvent posts on the
 * default EventBus; any other action is only logged.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import de.greenrobot.event.EventBus;

public class ScreenStatusReceiver extends BroadcastReceiver {
    public ScreenStatusReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs every delivery, including actions that neither branch handles.
        AppLog.d("ScreenStatusChangeReceiver", "onreceive");
        String action = intent.getAction();
        // Each broadcast posts a new event object, so subscribers get one event per broadcast.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // 开屏
            EventBus.getDefault().post(new ScreenOnEvent());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 关屏
            EventBus.getDefault().post(new ScreenOffEvent());
        }
    }
}
