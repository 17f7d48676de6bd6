package antivirus2018.booster.cleaner.common;

import android.app.Activity;
import android.content.Context;

import antivirus2018.booster.cleaner.manager.NotificationHelper;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ManagerHolder;
import antivirus2018.booster.cleaner.view.dialog.UpdateDialog;

import com.b.a.a.AppUpdater;

import de.greenrobot.event.EventBus;

/**
 * Asks the update checker for a newer version. When there is one, an Activity shows the
 * UpdateDialog, a screen listening for ManagerHolder gets the checker to show it, and otherwise
 * the update notification is sent.
 */
public class UpdateChecker {
    private static UpdateChecker sInstance;

    public static synchronized UpdateChecker getsInstance() {
        if (sInstance == null) {
            sInstance = new UpdateChecker();
        }
        return sInstance;
    }

    private UpdateChecker() {
    }

    public void checkUpdate(final Context context) {
        new AppUpdater(context).checkUpdate(new AppUpdater.UpdateListener() {
            @Override
            public void onUpdateChecked(AppUpdater checker, boolean newVersionFound) {
                if (!newVersionFound) {
                    return;
                }
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    SettingsStore.setLong("last_check_dialog_time", System.currentTimeMillis());
                    new UpdateDialog(context, checker).show();
                } else if (EventBus.getDefault().hasSubscriberForEvent(ManagerHolder.class)) {
                    SettingsStore.setLong("last_check_dialog_time", System.currentTimeMillis());
                    EventBus.getDefault().post(new ManagerHolder(checker));
                } else {
                    NotificationHelper.getInstance().sendAppUpdateNotification(checker.getUpdateInfo());
                }
            }
        });
    }
}
