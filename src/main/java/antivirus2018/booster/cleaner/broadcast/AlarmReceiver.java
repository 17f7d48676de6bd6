/*
 * Handles the app's alarm broadcast according to its alarm_type extra. The boost, high-CPU and
 * battery types each send a notification only when the last time recorded for them in
 * SettingsStore is not today. Type 128 runs an ActiveNotifier job, and type 256 uploads scan
 * results. Notification and upload work is handed to TaskScheduler with zero delay, while the 128
 * job runs directly inside onReceive.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.manager.NotificationHelper;
import antivirus2018.booster.cleaner.manager.UploadScanResultManager;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.task.TaskScheduler;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (action.equals("antivirus2018.booster.cleaner.action.alarm")) {
            // A missing extra reads as 0, which falls to the default branch and is logged as an
            // error.
            final int alarmType = intent.getIntExtra("alarm_type", 0);
            switch (alarmType) {
                case 16:
                    // A key that was never written defaults to 0, the epoch, so the first alarm
                    // sends. This receiver only reads these timestamps and never writes them.
                    if (!DateUtil.isToday(SettingsStore.getLong("last_boost_time", 0L)))
                        TaskScheduler.schedule(0L, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendBoostNotification();
                            }
                        });
                    break;
                case 64:
                    if (!DateUtil.isToday(SettingsStore.getLong("last_cpu_much_usage_time", 0L)))
                        TaskScheduler.schedule(0L, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().responseHighCpuAlarm();
                            }
                        });
                    break;
                case 32:
                    if (!DateUtil.isToday(SettingsStore.getLong("last_battery_save", 0L)))
                        TaskScheduler.schedule(0L, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendOneTapSaveBattery();
                            }
                        });
                    break;
                case 128:
                    ActiveNotifier.getInstance().doSecondPassiveActiveJob();
                    break;
                case 256:
                    TaskScheduler.schedule(0L, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                    break;
                default:
                    AppLog.error(new Exception("unrecognized alarm type:" + alarmType));
            }
        }
    }
}
