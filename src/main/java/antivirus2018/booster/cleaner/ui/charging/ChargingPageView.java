/*
 * Shows the battery while charging, using ACTION_BATTERY_CHANGED broadcasts that are registered in
 * doInit and unregistered in onHide. Each broadcast goes through updateBattery, which sets the
 * wave level, the percent text and the status text, then estimates the minutes to full. The
 * estimate uses the charge rate measured since the first level seen while charging, and falls back
 * to a fixed rate for the plug type until the level has risen. The menu icon toggles the menu,
 * back closes an open menu, and the disable entry asks for confirmation in a dialog whose OK
 * finishes the activity.
 */
package antivirus2018.booster.cleaner.ui.charging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.page.base.AbstractPage;
import antivirus2018.booster.cleaner.view.dialog.QuickChargingDisableDialog;
import antivirus2018.booster.cleaner.view.wave.WaveView;

import com.avasto.antivirus.R;

/**
 * The quick-charging page: battery level in a wave, charging state, time left to full, a menu
 * whose one entry turns the page off, and a hint that fades as the page is swiped up.
 */
public class ChargingPageView extends AbstractPage implements View.OnClickListener {
    // Minutes per percent assumed until this page has measured the real rate.
    private static final float AC_MINUTES_PER_PERCENT = 1.2f;
    /**
     * Used for every plug value other than AC, including no plug at all.
     */
    private static final float USB_MINUTES_PER_PERCENT = 2.5f;

    private WaveView waveView;
    private View menuView;
    private BroadcastReceiver batteryReceiver;
    /**
     * -1 means no baseline yet; it is cleared whenever the phone is not charging or is already
     * full.
     */
    private int firstLevel = -1;
    private long firstLevelTime;
    /**
     * Remembered so that a call to enableWaveView before doInit, while waveView is still null, is
     * applied once the wave exists.
     */
    private boolean waveEnabled = true;

    public ChargingPageView(Activity activity, int layoutRes, boolean lazyInit) {
        super(activity, layoutRes, lazyInit);
    }

    @Override
    protected void doInit() {
        waveView = findViewById(WaveView.class, R.id.view_charging_wave);
        menuView = findViewById(R.id.layout_charging_menu);
        menuView.setVisibility(View.GONE);
        bindClicks(new int[]{R.id.iv_charging_menu, R.id.tv_charging_disable}, this);
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBattery(intent);
            }
        };
        // For this sticky action registerReceiver returns the last battery broadcast, so the page
        // is filled at once instead of waiting for the next change.
        Intent sticky = activityRef.get().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            updateBattery(sticky);
        }
        enableWaveView(waveEnabled);
    }

    @Override
    protected void onHide() {
        super.onHide();
        if (batteryReceiver != null) {
            // Nulling the field after unregistering keeps a second onHide from unregistering the
            // same receiver again, which Android rejects with an exception.
            activityRef.get().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // An offset of 0 brings the swipe hint back to full opacity each time the page resumes.
        doUnlockAnimation(0);
        enableWaveView(true);
    }

    private void updateBattery(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the raw level to a percent with integer division, so level 45 of scale 50 gives
        // 90. A scale of 0 or less is treated as 100.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // A level of 100 counts as full even if the status still says charging, and full also
        // counts as charging, so the status text shows full.
        boolean full = status == BatteryManager.BATTERY_STATUS_FULL || level >= 100;
        boolean charging = full || status == BatteryManager.BATTERY_STATUS_CHARGING;

        waveView.setProgress(level);
        findViewById(TextView.class, R.id.tv_charging_percent).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(level)));
        findViewById(TextView.class, R.id.tv_charging_status).setText(
                full ? R.string.charging_status_full : charging ? R.string.charging_status_charging : R.string.charging_status_not_charging);

        TextView timeLeft = findViewById(TextView.class, R.id.tv_charging_time_left);
        // INVISIBLE keeps the space of the time text in the layout. Clearing the baseline makes
        // the next charging session measure its rate from scratch.
        if (!charging || full) {
            firstLevel = -1;
            timeLeft.setVisibility(View.INVISIBLE);
            return;
        }
        long now = System.currentTimeMillis();
        // The baseline is set on the first charging broadcast, and again if the level has fallen
        // below it.
        if (firstLevel < 0 || level < firstLevel) {
            firstLevel = level;
            firstLevelTime = now;
        }
        float minutesPerPercent = plugged == BatteryManager.BATTERY_PLUGGED_AC ? AC_MINUTES_PER_PERCENT : USB_MINUTES_PER_PERCENT;
        // The measured rate replaces the fixed one once the level has moved above the baseline.
        // For example, going from 40 to 43 in 6 minutes gives 2 minutes per percent, so the
        // estimate is (100 - 43) * 2 = 114 minutes. At 40 on AC, before any rise, the estimate is
        // 60 * 1.2 = 72 minutes.
        if (level > firstLevel) {
            minutesPerPercent = (now - firstLevelTime) / 60000f / (level - firstLevel);
        }
        int minutes = Math.round((100 - level) * minutesPerPercent);
        timeLeft.setVisibility(View.VISIBLE);
        // The format gets whole hours and the minutes left over, so 114 minutes becomes 1 and 54.
        timeLeft.setText(String.format(ResourceUtil.getString(R.string.charging_time_left), minutes / 60, minutes % 60));
    }

    public void enableWaveView(boolean enable) {
        waveEnabled = enable;
        if (waveView != null) {
            // Only VISIBLE or GONE is passed to the wave.
            waveView.onVisibleChanged(enable ? View.VISIBLE : View.GONE);
        }
    }

    /** Fades the swipe hint out over the first 100 dp of the swipe; 0 restores it. */
    public void doUnlockAnimation(int offset) {
        View hint = findViewById(R.id.tv_charging_slide_unlock);
        if (hint != null) {
            // At 50 dp of offset the alpha is 1 - 0.5 = 0.5, and at 100 dp or more it stays at 0.
            hint.setAlpha(Math.max(0f, 1f - offset / (float) DensityUtil.dp2Px(100)));
        }
    }

    public boolean isMenuShowed() {
        return menuView != null && menuView.getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when it has consumed back to close the menu; false leaves back to the
        // caller.
        if (isMenuShowed()) {
            hideMenu();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_charging_menu:
                menuView.setVisibility(isMenuShowed() ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_charging_disable: {
                // The menu is closed first so it is not still open behind the dialog or after
                // cancel. Only OK acts, by finishing the activity.
                hideMenu();
                QuickChargingDisableDialog dialog = new QuickChargingDisableDialog(activityRef.get());
                dialog.setListener(new QuickChargingDisableDialog.QuickChargingListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onOK() {
                        activityRef.get().finish();
                    }
                });
                dialog.show();
                break;
            }
        }
    }
}
