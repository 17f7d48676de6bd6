/*
 * Long-running service with no binder that, on creation, starts a set of app-wide managers on a
 * background task and subscribes to EventBus events. Screen on and off switch battery statistics
 * out of and into power-save status and start or stop network monitoring. Screen on also runs an
 * update check unless a check dialog or check notification was recorded today. A long-press event
 * resets the lock's unlock time, and a permission request event shows a guide dialog over other
 * apps. When destroyed, it asks to be started again.
 */
package antivirus2018.booster.cleaner.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.UpdateChecker;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.manager.ActiveNotifier;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.BatteryChargeManager;
import antivirus2018.booster.cleaner.manager.BoostAppManager;
import antivirus2018.booster.cleaner.manager.DateChangeManager;
import antivirus2018.booster.cleaner.manager.ForegroundAppMonitor;
import antivirus2018.booster.cleaner.manager.LockScreen;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.ScreenStateManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.LongPressFlag;
import antivirus2018.booster.cleaner.model.event.PermissionRequestEvent;
import antivirus2018.booster.cleaner.model.event.PermissionRevokedEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.dialog.SettingGuideDialog;

import com.batterystats.core.BatteryStatsManager;

import de.greenrobot.event.EventBus;

public class LionWorkService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        initTasks();
        // Subscribes the handlers below; greenrobot EventBus runs the onEventAsync ones on a
        // background thread and the onEventMainThread ones on the UI thread.
        EventBus.getDefault().register(this);
        AppLog.d("app_init", CallerTrace.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Asks for a new start of this same service right after teardown, after unsubscribing so
        // the old instance gets no more events.
        Intent intent = new Intent(this, LionWorkService.class);
        startService(intent);
    }

    private void initTasks() {
        startBackgroundWork();
        setupEmpty();
    }

    /**
     * Each getInstance call is made only for the side effect of creating that singleton, and the
     * results are discarded. Network monitoring starts here only when the screen is already on;
     * otherwise the screen-on handler starts it later.
     */
    private void startBackgroundWork() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                MemoryCleaner.getInstance();
                ActiveNotifier.getInstance();
                LockScreen.getInstance();
                startBatteryStats();
                ForegroundAppMonitor.getInstance();
                DateChangeManager.getInstance();
                BatteryChargeManager.getInstance();
                ScreenStateManager.getInstance();
                BoostAppManager.getInstance();
                AppScanCache.getInstance();
                if (DensityUtil.isScreenOn()) {
                    NetworkDataManager.instance().startMonitor();
                }
            }
        });
    }

    /**
     * Statistics always start, and if the screen is off at that moment the manager enters
     * power-save status at once, the same state the screen-off handler sets.
     */
    private void startBatteryStats() {
        BatteryStatsManager.getInstance(ApplicationEx.getInstance()).startStats();
        if (!DensityUtil.isScreenOn()) {
            BatteryStatsManager.getInstance(this.getApplicationContext()).enterPowerSaveStatus();
        }
    }

    private void setupEmpty() {
    }

    /**
     * Runs off the main thread: leaves power-save status, may check for an update, and restarts
     * network monitoring.
     */
    public void onEventAsync(ScreenOnEvent e) {
        BatteryStatsManager.getInstance(this.getApplicationContext()).exitPowerSaveStatus();
        checkUpdateIfNeeded();//Screen on
        NetworkDataManager.instance().startMonitor();
    }

    /**
     * Mirror of the screen-on handler: power-save status on, network monitoring off.
     */
    public void onEventAsync(ScreenOffEvent e) {
        BatteryStatsManager.getInstance(this.getApplicationContext()).enterPowerSaveStatus();
        NetworkDataManager.instance().stopMonitor();
    }

    public void onEventAsync(PermissionRevokedEvent e) {
    }

    /**
     * Each long-press event resets the lock's unlock time on the main thread.
     */
    public void onEventMainThread(LongPressFlag e) {
        LockSettings.resetUnLockTime();
    }

    /**
     * Runs on the main thread because a dialog is built and shown. The service has no activity
     * window, so the dialog window is typed TYPE_SYSTEM_ALERT to appear over other apps, which
     * needs the overlay permission; touches outside do not dismiss it.
     */
    public void onEventMainThread(PermissionRequestEvent e) {
        final Context context = LionWorkService.this;
        // Applies the app language first, so the dialog's strings match it.
        LanguageManager.updateLocaleIfNeed(context);
        SettingGuideDialog guideDialog = new SettingGuideDialog(context);
        guideDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        guideDialog.setCanceledOnTouchOutside(false);
        guideDialog.show();
    }

    /**
     * Called from the async screen-on handler, so the check is posted to the UI thread. It runs
     * only if neither stored check time falls on today's date; for example, a dialog shown this
     * morning skips it until the date changes.
     */
    private void checkUpdateIfNeeded(){
        boolean checkDialogToday = DateUtil.isToday(SettingsStore.getLong("last_check_dialog_time", 0));//若是今天则不需再检查是否更新
        boolean checkNotifyToday = DateUtil.isToday(SettingsStore.getLong("last_check_notify_time", 0));//若是今天则不需再检查是否更新
        if (!checkDialogToday && !checkNotifyToday) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.getsInstance().checkUpdate(LionWorkService.this);
                }
            });
        }
    }
}
