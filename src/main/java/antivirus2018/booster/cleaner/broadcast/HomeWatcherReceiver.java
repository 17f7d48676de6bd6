package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import antivirus2018.booster.cleaner.model.event.LongPressFlag;

import de.greenrobot.event.EventBus;

/**
 * Watches the home key: the system closes its dialogs with reason "homekey" for a press and
 * "recentapps" for a long press (the recent-apps key). Posts a LongPressFlag for each.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(false));
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(true));
        }
    }
}
