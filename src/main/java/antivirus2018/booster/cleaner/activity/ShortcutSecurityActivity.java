/*
 * Runs a security-scan screen: a ScanSequence drives the scan while the screen shows a rotating
 * icon, a climbing percentage and a grid of app icons refilled five at a time, then shows a safe
 * or danger result. Each ScanSequence callback stores its ScanItem in scanResults and retunes the
 * repeating percentUpdater. Finish and error callbacks also decide dangerFound and advance the
 * sequence. The icon grid runs as a loop: iconCycleTask adds icons until there are five, then
 * iconsDoneTask slides them out, clears them and restarts the loop while the scanning flag stays
 * set. An ad controller's show and click callbacks feed back into when the screen closes.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.action.ScanAction;
import antivirus2018.booster.cleaner.action.ScanSequence;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.model.event.LongPressFlag;
import antivirus2018.booster.cleaner.model.pojo.ScanItem;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.packages.PackageLists;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.MyGridView;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutSecurityActivity extends BaseActivity {

    LinearLayout layoutScan;
    private Animation rotateAnimation;
    LinearLayout layoutResultSafe;
    LinearLayout layoutResultDanger;
    ImageView scanIcon;
    private ScanSequence scanActionManager;
    TextView percentText;
    /**
     * Latest ScanItem for each scan type, keyed by the type's integer, so a later callback for the
     * same type replaces the earlier entry.
     */
    private SparseArray<ScanItem> scanResults = new SparseArray<>();
    /**
     * Percentage currently on screen; only percentUpdater's UI step increases it.
     */
    private int displayedPercent = 0;
    /**
     * Steps still to animate; each percentUpdater tick spends one, and the ticker stops itself
     * once it goes below zero.
     */
    private int remainingPercent;
    /**
     * Percentage at which the counter stops once the last scan action is running; startScanProcess
     * sets it to a value from 90 to 98.
     */
    private int targetPercent = 0;
    private MyGridView scanAppsGrid;
    private ScanAppsAdapter scanAppsAdapter;
    /**
     * Non-system apps left after filtering in loadInstalledApps, used as a ring of icon sources.
     */
    private List<PackageInfo> installedApps = new ArrayList<>();
    /**
     * Icons shown in the scan grid; it holds at most five before iconsDoneTask clears it.
     */
    private List<Drawable> scannedIcons = new ArrayList<>();
    /**
     * Position in installedApps for the next icon, wrapped by the list size so it cycles.
     */
    private int iconIndex = 0;
    /**
     * Set while the icon loop may reschedule itself; clearing it lets any queued step run once and
     * then stop.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Once true, later finish or error results are no longer checked, so dangerPackages only holds
     * the first dangerous result's packages.
     */
    private boolean dangerFound;
    private List<String> dangerPackages = new ArrayList<>();
    private MyGridView dangerAppsGrid;
    private DangerAppsAdapter dangerAdapter;
    private AdController adManager;
    /**
     * Set by the ad view once an ad shows; it cancels the automatic close of the safe result.
     */
    private boolean adShown = false;
    private boolean resultStarted = false;
    /**
     * Repeating tick from updatePercentage: spends one step of remainingPercent, then posts the
     * display update to the UI thread.
     */
    Runnable percentUpdater = new Runnable() {

        @Override
        public void run() {
            remainingPercent--;

            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A negative count means the steps for the current tuning are used up, so the
                    // ticker cancels its own schedule.
                    if (remainingPercent < 0) {
                        TaskScheduler.removeScheduledTask(percentUpdater);
                        return;
                    }
                    displayedPercent++;

                    boolean lastScan = scanActionManager.isLastAction();
                    // Stops at targetPercent only during the last action, so earlier actions can
                    // keep counting past it.
                    if ((displayedPercent == targetPercent) & lastScan) {
                        displayedPercent = targetPercent;
                        TaskScheduler.removeScheduledTask(percentUpdater);
                    }
                    String percentOfResult = NumberFormatUtil
                            .formatLocaleInteger(displayedPercent);

                    String text = String.format(
                            ShortcutSecurityActivity.this
                                    .getString(R.string.format_percent),
                            percentOfResult);
                    percentText.setText(text);
                }
            });
        }
    };

    /**
     * Runs once the grid holds five icons: slides every visible cell up by its own height plus 50
     * pixels over 300 ms after a 300 ms delay.
     */
    Runnable iconsDoneTask = new Runnable() {

        @Override
        public void run() {
            if (scannedIcons.size() == 5) {
                Collection<Animator> animators = new ArrayList<>();
                AnimatorSet animatorSet = new AnimatorSet();
                for (int i = 0; i < scanAppsAdapter.getCount(); i++) {
                    View child = scanAppsGrid.getChildAt(i);
                    // Cells outside the grid's laid-out children return null and are skipped
                    // rather than animated.
                    if (child == null) {
                        continue;
                    }
                    ObjectAnimator animator = ObjectAnimator.ofFloat(
                            child, "y", child.getY(),
                            child.getY() - child.getHeight() - 50f);
                    animator.setDuration(300);
                    animators.add(animator);
                }
                animatorSet.playTogether(animators);
                animatorSet.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the icons and refreshing the grid resets it for the next batch
                        // of five. The loop restarts after 300 ms only if scanning is still set.
                        scannedIcons.clear();
                        scanAppsAdapter.notifyDataSetChanged();

                        if (scanning.get()) {
                            TaskScheduler.schedule(300, iconCycleTask);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                animatorSet.setStartDelay(300);
                animatorSet.start();
            }
        }
    };

    /**
     * One step of the icon loop, run on the UI thread: adds the next app's icon and refreshes the
     * grid. It then either schedules the next step in 200 ms or hands over to iconsDoneTask at
     * five icons.
     */
    Runnable iconCycleTask = new Runnable() {

        @Override
        public void run() {

            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Relies on installedApps holding at least one entry, since the index is taken
                    // modulo its size.
                    PackageInfo packageInfo = installedApps
                            .get(iconIndex % installedApps.size());

                    Drawable icon = PackageUtils
                            .getPackageIcon(packageInfo.packageName);
                    scannedIcons.add(icon);
                    scanAppsAdapter.notifyDataSetChanged();
                    iconIndex = (iconIndex + 1)
                            % installedApps.size();

                    // A step that finds scanning cleared adds its icon but schedules nothing
                    // further, which ends the loop.
                    if (scannedIcons.size() < 5) {
                        if (scanning.get()) {
                            TaskScheduler.schedule(200, iconCycleTask);
                        }
                    } else if (scannedIcons.size() == 5) {
                        TaskScheduler.runOnUiThread(iconsDoneTask);
                    }
                }
            });
        }
    };

    /**
     * Views must be found before the ad and the scan start, since both write into them. EventBus
     * registration comes last so long-press events reach the screen only once it is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);
        findViews();
        initAd();

        if (shouldSkipScan()) {
            showScanFinished(false);
        } else {
            startScanProcess();
        }

        EventBus.getDefault().register(this);
    }

    /**
     * Cancels the scan sequence and clears the scanning flag so pending icon steps stop
     * rescheduling, then drops the event subscription and the ad controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanActionManager != null) {
            scanActionManager.cancel();
        }

        stopScan();

        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    /**
     * Called on the main thread for each LongPressFlag posted on the default EventBus; any flag
     * whose longPress is false closes the screen.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(LongPressFlag flag) {
        if (!flag.longPress) {
            finish();
        }
    }

    private void initAd() {

        // The ad view is built on the window's decor view, so it looks up its ad layout within the
        // whole screen.
        adManager = new AdController(new ShortcutAdView(getWindow().getDecorView(), "",
                "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.refreshAD();
    }

    private void findViews() {

        layoutScan = findViewById(R.id.layout_scan);
        scanIcon = findViewById(R.id.iv_scan);
        percentText = findViewById(R.id.tv_percent);

        layoutResultSafe = findViewById(R.id.layout_result_safe);
        layoutResultDanger = findViewById(R.id.layout_result_danger);

        // Starts the icon grid empty before its adapter is attached.
        scannedIcons.clear();
        scanAppsGrid = findViewById(R.id.gv_scan_apps);
        scanAppsAdapter = new ScanAppsAdapter();
        scanAppsGrid.setAdapter(scanAppsAdapter);

        dangerAppsGrid = findViewById(R.id.grid_danger_apps);
        dangerAdapter = new DangerAppsAdapter();
        dangerAppsGrid.setAdapter(dangerAdapter);
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every stored scan result to the next screen. A virus-type extra holding a
                // non-empty list selects the scan-result screen instead of the ad result screen.
                ArrayList<ScanItem> scanResultArrayList = new ArrayList<>();
                boolean viruses = false;
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanItem scanResult = scanResults.valueAt(i);
                    scanResultArrayList.add(scanResult);
                    if (scanResult.extra != null && ((List) scanResult.extra).size() > 0) {
                        viruses = true;
                    }
                }
                startResultActivity(viruses, scanResultArrayList);
            }
        });
        // Applies FontManager's font to the listed text views found under the decor view.
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tv_safe_desc,    R.id.tv_danger_title,
                R.id.tv_danger_view, R.id.tv_virus_found, R.id.tv_percent,
                R.id.tv_virus_scanning
        });
    }

    /**
     * Returns false, so onCreate takes the scan path.
     */
    private boolean shouldSkipScan() {
        return false;
    }

    /**
     * Builds the intent for the chosen result screen and passes on the caller's parent_type extra.
     * The launch waits 500 ms and is skipped if the screen is already finishing; after launching,
     * this screen closes itself.
     */
    private void startResultActivity(boolean danger, ArrayList<ScanItem> scanResults) {
        final Intent intent = IntentFactory.createActivityStartIntent(this,
                danger ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        final String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", scanResults);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, FeatureFillView.FEATURE_SECURITY);
        intent.putExtra("back_to_main",
                shouldBackToMain());
        resultStarted = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!ShortcutSecurityActivity.this.isFinishing()) {
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Stops the rotation and icon loop, hides the scan layout, and picks the result panel from
     * dangerFound; the boolean argument has no effect on the choice.
     */
    @SuppressWarnings("unused")
    private void showScanFinished(boolean safe) {
        stopScan();
        layoutScan.setVisibility(View.GONE);
        if (dangerFound) {
            showDangerResult();
        } else {
            showSafeResult();
        }
    }

    /**
     * The panel is made visible at zero alpha and revealed 500 ms later, giving it time to be laid
     * out before animateSafeResultIn reads its height.
     */
    private void showSafeResult() {
        layoutResultSafe.setVisibility(View.VISIBLE);
        layoutResultSafe.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                layoutResultSafe.setAlpha(1f);
                animateSafeResultIn();
                // Without an ad, the screen closes 3 seconds after the reveal; an ad that shows
                // during that wait keeps it open.
                if (!adShown) {
                    TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                        @Override
                        public void run() {
                            if (!adShown) {
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same delayed reveal as the safe panel, but the danger panel never closes on its own.
     */
    private void showDangerResult() {
        layoutResultDanger.setVisibility(View.VISIBLE);
        layoutResultDanger.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                layoutResultDanger.setAlpha(1f);
                animateDangerResultIn();
            }
        });
    }

    /**
     * Loads the rotation animation and forces a linear interpolator so the icon spins at a
     * constant speed.
     */
    private void startScanAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this,
                R.anim.security_scan_rotate_animation);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(rotateAnimation);
    }

    private void stopScanAnimation() {
        scanIcon.clearAnimation();

    }

    /**
     * Fills installedApps from the non-system packages, then sets scanning and starts the icon
     * loop after one second.
     */
    private void loadInstalledApps() {

        List<PackageInfo> packageInfos = InstalledAppManager
                .getInstance().getPackageInfoList(false);
        List<String> packageList = PackageLists.decodedEntries;

        // System apps and packages listed in PackageLists.decodedEntries are left out of the icon
        // cycle.
        for (PackageInfo packageInfo : packageInfos) {

            if (PackageUtils
                    .isSystemApp(packageInfo.packageName)) {
                continue;
            }

            if (packageList
                    .contains((packageInfo.packageName))) {
                continue;
            }

            installedApps.add(packageInfo);
        }
        scanning.set(true);
        TaskScheduler.schedule(1000, iconCycleTask);
    }

    /**
     * Only clears the flag; queued icon steps notice it on their next check.
     */
    private void stopIconCycle() {
        scanning.set(false);

    }

    private void startScan() {
        startScanAnimation();
        loadInstalledApps();
    }

    /**
     * Slides the safe panel from the bottom edge to vertical centre over one second. For example,
     * with a 1920 px screen and a 600 px panel it moves from y 1920 to 960 - 300 = 660.
     */
    private void animateSafeResultIn() {
        float deviceHeight = DensityUtil.getScreenHeight();
        float height = layoutResultSafe.getHeight();
        // A panel not yet measured reports height 0, so 300 dp is used in its place.
        float y = (deviceHeight / 2 - (height == 0 ? DensityUtil.dp2Px(300) : height) / 2);
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutResultSafe,
                "y", deviceHeight, y);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Slides the danger panel in the same way, using 176 dp when its height is still 0.
     */
    private void animateDangerResultIn() {
        float deviceHeight = DensityUtil.getScreenHeight();
        layoutResultDanger.getLayoutParams();
        float height = layoutResultDanger.getHeight();

        float y = (deviceHeight / 2 - (height == 0 ? DensityUtil.dp2Px(176) : height) / 2);
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                layoutResultDanger, "y", deviceHeight, y);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Stops both scan visuals together.
     */
    private void stopScan() {
        stopScanAnimation();
        stopIconCycle();
    }

    /**
     * Picks the counter's stopping point, replaces any running ScanSequence, starts it, then
     * starts the visual scan.
     */
    private void startScanProcess() {
        // Math.random() lies in [0, 1), so random * 9 + 90 lies in [90, 99), and the cast gives 90
        // to 98.
        targetPercent = (int) (Math.random() * 9 + 90);
        if (scanActionManager != null) {
            scanActionManager.cancel();
        }

        scanActionManager = new ScanSequence(new ScanAction.ScanListener() {

            @Override
            public void onScanActionStart(ScanItem scanResult) {
                scanResults.put(scanResult.type.getType(), scanResult);


                // Steps left until the sequence's reported percentage. The item's timestamp is
                // spread over them, so 2000 over 25 steps gives an 80 ms tick.
                remainingPercent = scanActionManager.getPercentage()
                        - displayedPercent;

                // Skips retuning when no steps remain, which also avoids dividing by zero.
                if (remainingPercent != 0) {
                    updatePercentage(scanResult.timestamp
                            / remainingPercent);
                }
            }

            @Override
            public void onScanActionUpdated(ScanItem item) {
                scanResults.put(item.type.getType(), item);
            }

            @Override
            public void onScanActionFinish(final ScanItem scanResult) {
                scanResults.put(scanResult.type.getType(), scanResult);

                TaskScheduler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // handleScanResult returns false only for dangerous results, so
                        // dangerFound turns true once and the check is then skipped.
                        if (!dangerFound) {
                            boolean handled = handleScanResult(scanResult);
                            dangerFound = !handled;
                        }

                        // On the last action the counter is retimed to reach 100 in about one
                        // second. For example, at 97 shown that is 3 steps at 1000 / 3 = 333 ms
                        // each, and the result shows after 1200 ms.
                        if (scanActionManager.isLastAction()) {
                            remainingPercent = 100 - displayedPercent;

                            // At 100 already, one step is forced so the division has a non-zero
                            // divisor.
                            if (remainingPercent == 0) {
                                remainingPercent = 1;
                            }

                            updatePercentage(1000 / remainingPercent);
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showScanFinished(true);
                                }
                            });
                        }

                        // Every finish advances the sequence, including the last one.
                        scanActionManager.runNextAction();
                    }
                });

            }

            @Override
            public void onError(final ScanItem item) {
                scanResults.put(item.type.getType(), item);

                // Errors follow the finish path, except that on the last action the result panel
                // shows immediately rather than after 1200 ms.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {

                        if (!dangerFound) {
                            boolean handled = handleScanResult(item);
                            dangerFound = !handled;
                        }

                        if (scanActionManager.isLastAction()) {
                            remainingPercent = 100 - displayedPercent;

                            if (remainingPercent == 0) {
                                remainingPercent = 1;
                            }

                            updatePercentage(1000 / remainingPercent);

                            showScanFinished(true);
                        }

                        scanActionManager.runNextAction();
                    }
                });

            }
        }, 4);
        // init must run before start.
        scanActionManager.init();
        scanActionManager.start();
        startScan();
    }

    /**
     * Replaces any running percent ticker with one that starts immediately and repeats every delay
     * milliseconds, so only one ticker runs at a time.
     */
    public void updatePercentage(long delay) {
        try {
            TaskScheduler.removeScheduledTask(percentUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0,
                    delay, percentUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the result shows danger, meaning a virus-type item whose extra list is
     * non-empty; its package names are then added to the danger grid. A virus-type item with no
     * findings returns true, as do all other types, which are logged as errors.
     */
    private boolean handleScanResult(ScanItem item) {
        switch (item.type) {
            case ACTION_VIRUS:
                if (item.extra == null || ((List) item.extra).size() <= 0) {
                    return true;
                }
                List<SecurityProblemInfo> items = ((List<SecurityProblemInfo>) item.extra);
                for (SecurityProblemInfo problemInfo : items) {
                    dangerPackages.add(problemInfo.packageName);
                }
                dangerAdapter.notifyDataSetChanged();
                return false;
            default:
                AppLog.error(new Exception("unhandled Action Result" + item.type));
                break;
        }
        return true;
    }

    /**
     * Shows scannedIcons in the scan grid, one cell per icon.
     */
    private class ScanAppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scannedIcons.size();
        }

        @Override
        public Object getItem(int position) {
            return scannedIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }

            Drawable icon = scannedIcons
                    .get(position);
            ImageView imageView = ViewFinder.get(
                    convertView, R.id.iv_image);
            imageView.setImageDrawable(icon);

            // Only the last cell, which holds the icon just added, scales in from nothing over 500
            // ms on each refresh.
            if (position == getCount() - 1) {
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(
                        convertView, "scaleX", 0, 1);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(
                        convertView, "scaleY", 0, 1);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(500);
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.start();
            }

            return convertView;
        }

    }

    /**
     * Shows an icon for each package in dangerPackages, looked up by package name each time a cell
     * is drawn.
     */
    private class DangerAppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return dangerPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }

            Drawable icon = PackageUtils.getPackageIcon(
                    dangerPackages.get(position));
            ImageView imageView = ViewFinder.get(
                    convertView, R.id.iv_image);
            imageView.setImageDrawable(icon);

            return convertView;
        }

    }

    /**
     * Ad configuration for this screen: supplies the shortcut ad layouts and 8 dp media padding,
     * and ties ad events back to the screen's closing.
     */
    private class ShortcutAdView extends NativeAdConfig {
        public ShortcutAdView(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int type, boolean appInstall) {
            return appInstall ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut
                    : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return DensityUtil.dp2Px(8);
        }

        /**
         * Marks the ad as shown so the safe result's timed close is skipped.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }

        /**
         * A click on the ad closes this screen after the base handling runs.
         */
        @Override
        public void onAdClicked(boolean isAdLoaded) {
            super.onAdClicked(isAdLoaded);
            finish();
        }
    }
}
