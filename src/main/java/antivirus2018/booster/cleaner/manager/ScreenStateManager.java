/*
 * Tracks screen-lock and flip-cover state from system and vendor broadcasts, and opens
 * QuickChargingActivity when the screen turns off while charging. One receiver, registered on the
 * application context in the constructor, updates screenLocked and coverOpen. Its screen-off
 * branch checks BatteryChargeManager, isCalling, the suppressed flag, the cover state and two
 * SettingsStore switches before launching. Other code reads the state through isCoverOpen and
 * isScreenLocked.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;

import antivirus2018.booster.cleaner.activity.QuickChargingActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateManager {
    private static ScreenStateManager sInstance = null;
    /**
     * Starts true so quick charging can launch before any cover broadcast has arrived.
     */
    private boolean coverOpen = true;
    /**
     * Only ever set false in this class. When true, the screen-off branch returns before
     * launching.
     */
    private boolean suppressed = false;
    private Context context;
    private boolean screenLocked = false;


    /**
     * Runs on the main thread for each action in the constructor's filter.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            ApplicationEx.getInstance();
            AppLog.d("BatteryChangeManager", "screen off");
            // Screen-on changes no state. screenLocked returns to false only on
            // ACTION_USER_PRESENT, which is sent after the user unlocks.
            if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
            } else if (Intent.ACTION_USER_PRESENT.equals(intentAction)) {
                //屏幕解锁
                screenLocked = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
                AppLog.d("BatteryChangeManager", "screen off");
                //屏幕锁屏
                screenLocked = true;
                // Order of checks for a launch: charging, no call app in the foreground, not
                // suppressed, "quick_charging" true (default true), cover open, then
                // "quick_charging_enable" true (default false). screenLocked is set before these
                // checks, so it is recorded even when nothing launches.
                if(!BatteryChargeManager.getInstance().isCharging()){
                    AppLog.d("BatteryChangeManager", "screen off111");
                    return;
                }
                AppLog.d("BatteryChangeManager", "screen off222");
                if(isCalling()) return;
                if(suppressed) return;
                AppLog.d("BatteryChangeManager", "screen off333");
                if(SettingsStore.getBoolean("quick_charging", true))
                {
                    if (coverOpen) {
                        AppLog.d("BatteryChangeManager", "screen off444");
                        try {
                            if (SettingsStore.getBoolean("quick_charging_enable", false)) {
                                Intent i = new Intent();
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from a receiver's context rather than from an activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setClass(context, QuickChargingActivity.class);
                                context.startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else if (intentAction.equals("com.samsung.cover.OPEN")){

                // A missing "coverOpen" extra defaults to false and so counts as closed. A close
                // sends the "action_finish_quick_charging" broadcast through the stored
                // application context.
                coverOpen = intent.getBooleanExtra("coverOpen",false);
                if (!coverOpen){
                    ScreenStateManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }
                }
                else if (intentAction.equals("com.samsung.ssrm.COVER_OPEN")){

                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen){
                    ScreenStateManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }
            }
                else  if (intentAction.equals("com.huawei.android.cover.STATE")){

                // This cover broadcast updates coverOpen but sends nothing when the cover closes.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen){
                }
            }else if (intentAction.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")){
                // This broadcast carries an int state where 0 means open; any other value, for
                // example 1, counts as closed.
                coverOpen = (intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0);
                if (!coverOpen){
                    ScreenStateManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }
            }

        }
    };

    private ScreenStateManager() {
        coverOpen = true;
        suppressed = false;
        // The application context is used because the receiver registered below lives as long as
        // the process-wide singleton.
        context = ApplicationEx.getInstance();
        // register intent-receiver for screen ON & OFF event
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        //samsung
        filter.addAction("com.samsung.cover.OPEN");
        filter.addAction("com.samsung.ssrm.COVER_OPEN");
        //huawei, LG
        filter.addAction("com.huawei.android.cover.STATE");
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");

        context.registerReceiver(screenReceiver,filter);
    }

    /**
     * The first call constructs the instance, and that construction registers the receiver.
     */
    public static ScreenStateManager getInstance(){
        if(sInstance != null){
            return sInstance;
        }
        else {
            sInstance = new ScreenStateManager();
            return sInstance;
        }
    }

    /**
     * The user counts as in a call when the foreground app or task belongs to a package that
     * handles ACTION_CALL.
     */
    public boolean isCalling() {
        // Gathers the package name of every activity that resolves ACTION_CALL. A foreground
        // package found in this list counts as a call.
        Intent callIntent = new Intent("android.intent.action.CALL");
        List callActivities = context.getPackageManager().queryIntentActivities(callIntent, 1);
        if ((context != null) && (callActivities != null)) {
            ArrayList callPackages = new ArrayList();
            Iterator iterator = callActivities.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
                callPackages.add(resolveInfo.activityInfo.packageName);
            }
            // From API 21 the foreground app of the usage statistics is checked; earlier versions
            // check the package of the top task's activity.
            if (Build.VERSION.SDK_INT > 20) {

                // Matches only if the monitor returns a package name exactly equal to one in
                // callPackages.
                return callPackages.contains(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context));

            } else {
                List runningTasks = ((ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                // A null or empty task list falls through to false.
                if ((runningTasks != null) && (runningTasks.size() != 0)) {
                    return callPackages.contains(((ActivityManager.RunningTaskInfo) runningTasks.get(0)).topActivity.getPackageName());
                }
            }
        }
        return false;
    }


    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }
}
