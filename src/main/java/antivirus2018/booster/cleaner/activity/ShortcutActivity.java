/*
 * Runs a one-shot memory-boost screen: if a boost finished within the last 30 minutes it goes
 * straight to the result, otherwise it scans in the background, starts a memory clean and plays a
 * boost animation. During the animation a repeating task hands out package icons four at a time to
 * slots that fly into the centre, while a progress bar and percent counter run for a duration
 * derived from the package count. Two flags, resultReady and finishAllowed, must both be true
 * before showResult acts: the progress timer sets one, and the last fly-in after every package has
 * been shown sets the other. The result shows a random percent band sized by the clean list and
 * slides an ad panel up, and the screen closes on an ad click, a LongPressFlag event without a
 * long press, or 3 seconds later if no ad has shown.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.LongPressFlag;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.CircleProgressBar;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 快捷方式入口
 */
public class ShortcutActivity extends BaseActivity implements MemoryCleaner.CleanCallback {

    /**
     * The scan phase and the boost phase are toggled between VISIBLE and INVISIBLE, never shown
     * together.
     */
    RelativeLayout scanLayout;
    RelativeLayout boostLayout;

    ImageView scanIcon;

    CircleProgressBar progressBar;

    TextView percentText;

    Animation rotateAnimation;

    /**
     * Collects the names from the clean list so each package appears once before it is copied into
     * packageList.
     */
    HashSet<String> packageNames = new HashSet<>();

    /**
     * Ordered list the icon slots read from, later padded with installed packages up to 12
     * entries.
     */
    ArrayList<String> packageList = new ArrayList<>();

    ArrayList<ConfigItem> cleanItems = new ArrayList<>();

    /**
     * Keys 0 to 3, filled by initSlots once the transition ends; the map also serves as the lock
     * in isSingleAnimatorRunning.
     */
    SparseArray<SlotHolder> iconSlots = new SparseArray<>();

    /**
     * Position in packageList of the next icon to show, advanced once per icon handed to a slot.
     */
    int boostIndex = 0;

    /**
     * Set once every entry of packageList has been handed to a slot, which lets the animator
     * listener look for the last fly-in.
     */
    AtomicBoolean boostDone = new AtomicBoolean(false);

    private long scanStartTime;

    private AdController adManager;

    private boolean adShown = false;

    /**
     * Both flags start true so the recent-boost path in onCreate can show the result at once;
     * startBoostAnimation clears both.
     */
    private boolean resultReady = true;

    private boolean finishAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String language = LanguageManager.get().getLanguage();

        int layoutId;
        if (language.equals("tr")) {
            layoutId = R.layout.activity_shortcut_tr;
        } else {
            layoutId = R.layout.activity_shortcut;
        }
        setContentView(layoutId);
        bindViews();
        initAd();
        long lastBoostTime = SettingsStore.getLong("last_boost_time", 0);
        // 30 * 60 * 1000 is 1,800,000 ms, so an open within 30 minutes of the last recorded boost
        // skips scanning and shows the result without saving a new time.
        if (System.currentTimeMillis() - lastBoostTime < 30 * 60 * 1000) {
            showResult(false);
        } else {
            startScan();
        }

        // Registered here and unregistered in onDestroy; events arrive on the main thread through
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating icon task so it no longer fires after the activity is gone.
        TaskScheduler.removeScheduledTask(updateTask);
        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(LongPressFlag event) {
        // Any LongPressFlag whose longPress is false closes the screen.
        if (!event.longPress) {
            finish();
        }
    }

    private void initAd() {
        // The ad config is bound to the whole window, and its arguments are passed through to
        // NativeAdConfig unchanged.
        adManager = new AdController(new ShortcutAd(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.refreshAD();
    }

    /**
     * Supplies the layouts and media padding for this screen and reports ad shows and clicks back
     * to the activity.
     */
    private class ShortcutAd extends NativeAdConfig {

        public ShortcutAd(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Read by the 3-second close timer in showResult, which leaves the screen open once an
            // ad has shown.
            adShown = true;
        }

        @Override
        public int getAdmobViewRes(int admobType, boolean hasMedia) {
            // A layout with media gets the app-install layout, and one without gets the content
            // layout.
            return hasMedia ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public void onAdClicked(boolean banner) {
            super.onAdClicked(banner);
            // Clicking the ad also closes this screen.
            finish();
        }
    }

    private void bindViews() {
        scanLayout = findViewById(R.id.layout_scan);
        boostLayout = findViewById(R.id.layout_boost);

        scanIcon = findViewById(R.id.iv_scan);

        progressBar = findViewById(R.id.cpb_boost_circle_bar);

        percentText = findViewById(R.id.tv_boost_percent);
        percentText.setText(NumberFormatUtil.formatLocaleInteger(0));

        TextView textView = findViewById(TextView.class, R.id.tv_percent_unit);
        textView.setText("%");

        // The ad container's layout params are changed before any result is shown.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        // Parks the ad container one screen height down, off screen, until slideAdUp brings it
        // up.
        params.topMargin = DensityUtil.getScreenHeight();
        findViewById(R.id.linAdView).setLayoutParams(params);
    }

    private void startScan() {
        AppLog.d("ShortcutActivity", "startScan");
        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);

        startScanAnimation();

        TaskScheduler.run(new Runnable() {

            @Override
            public void run() {
                // Runs off the UI thread through TaskScheduler.run; only the result is handed back
                // to the UI thread below.
                final List<ConfigItem> cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // keep the scan animation visible for at least 2 seconds
                long delay = Math.max(0, 2000L - (System.currentTimeMillis() - scanStartTime));
                TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {
                    @Override
                    public void run() {
                        // Skips all view work and the clean if the user has already left.
                        if (!isFinishing()) {
                            cleanItems.addAll(cleanList);
                            for (ConfigItem item : cleanList) {
                                packageNames.add(item.name);
                            }

                            // packageList follows the HashSet's iteration order and holds each
                            // name once.
                            packageList.addAll(packageNames);
                            // The clean begins one second later with a shallow copy of cleanItems,
                            // so the list passed to the cleaner is separate from the activity's
                            // list.
                            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                                @Override
                                public void run() {
                                    MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this, (ArrayList<ConfigItem>) cleanItems.clone(), 50);
                                }
                            });
                            // The transition starts right away and does not wait for the clean.
                            finishScan();
                        }
                    }
                });
            }
        });
    }

    private void startScanAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(rotateAnimation);
        // Read by the scan task to keep the scan animation up for at least 2 seconds.
        scanStartTime = System.currentTimeMillis();
    }

    private void finishScan() {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        playTransition();
    }

    private void playTransition() {
        // The outgoing set fades and shrinks the scan icon to nothing over 800 ms, and fill-after
        // keeps it hidden afterwards.
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);
        animationSet.setFillAfter(true);
        animationSet.setDuration(800);
        // Posted with no delay, so the incoming animation starts on the next UI pass, alongside
        // the shrinking scan icon.
        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alpha = new AlphaAnimation(0, 1);
                ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alpha);
                animationSet.addAnimation(scale);
                animationSet.setDuration(1000);
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // initSlots must run before startBoostAnimation, because the icon task it
                        // schedules reads iconSlots; by this point the layout is measured, so the
                        // centre offsets are valid.
                        initSlots();
                        startBoostAnimation();
                        startProgressAnimation();
                        startPercentCounter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(animationSet);
            }
        });
        // Clears the rotation so the shrink set replaces it on the scan icon.
        scanIcon.clearAnimation();
        scanIcon.startAnimation(animationSet);
    }

    private float[] getCenterPoint() {
        RelativeLayout layout = findViewById(R.id.layout_anim_center);
        // The integer sums are divided before becoming floats, e.g. left 101 and right 300 give
        // 200, not 200.5.
        float x = (layout.getLeft() + layout.getRight()) / 2;
        float y = (layout.getTop() + layout.getBottom()) / 2;
        return new float[]{
                x,
                y
        };
    }

    private float[] getOffsetToCenter(View view) {
        // A null view gets a zero offset instead of a centre position.
        if (view == null) return new float[]{0, 0};
        float[] center = getCenterPoint();
        // Gives the top-left point that centres the view on the anchor, e.g. centre x 200 and
        // width 50 give x 175.
        return new float[]{
                center[0] - view.getWidth() / 2,
                center[1] - view.getHeight() / 2,
        };
    }

    /**
     * True only when the ending animator is the one slot animator still running. The end listener
     * treats this as the last fly-in winding down. An animator no longer reports running while its
     * end listeners run, so the ending one is counted by identity.
     */
    private boolean isSingleAnimatorRunning(Animator ending) {
        // Indexes with get(i), which relies on the keys being exactly 0 to size-1 as initSlots
        // puts them.
        synchronized (iconSlots) {
            int running = 0;

            for (int i = 0; i < iconSlots.size(); i++) {
                if (iconSlots.get(i).animator.isRunning() || iconSlots.get(i).animator == ending) {
                    running++;
                }
            }

            return running == 1;
        }
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // End events before every package has been handed out are ignored.
            if (boostDone.get()) {
                if (isSingleAnimatorRunning(animation)) {
                    AppLog.d("shortcut", "all played ....");
                    // Only clears the animation gate; showResult still returns until the progress
                    // timer has set resultReady, so whichever of the two comes last shows the
                    // result.
                    finishAllowed = true;
                    showResult(true);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private AnimatorSet createFlyAnimator(View view) {
        float[] offsets = getOffsetToCenter(view);

        // Start values are taken when the animator is built, so every restart flies the icon from
        // its original spot to the centre.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "x", view.getX(), offsets[0]);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "y", view.getY(), offsets[1]);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.2f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.2f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        // All five run together for 500 ms with acceleration: the icon moves to the centre, fades
        // out and shrinks to 20%.
        animatorSet.play(xAnimator).with(yAnimator).with(alphaAnimator).with(scaleXAnimator).with(scaleYAnimator);
        animatorSet.setDuration(500);
        // Every slot shares this listener, which is how the last fly-in is detected.
        animatorSet.addListener(animatorListener);
        return animatorSet;
    }

    /**
     * iconReady marks a slot that has a new icon but has not launched it yet.
     */
    class SlotHolder {
        ImageView icon;
        AnimatorSet animator;
        boolean iconReady;
    }

    private SlotHolder createSlot(int index) {
        SlotHolder slot = new SlotHolder();
        // Only indices 0 to 3 map to views, matching the four slots made by initSlots.
        switch (index) {
            case 0:
                slot.icon = findViewById(R.id.iv_object_0);
                break;
            case 1:
                slot.icon = findViewById(R.id.iv_object_1);
                break;
            case 2:
                slot.icon = findViewById(R.id.iv_object_2);
                break;
            case 3:
                slot.icon = findViewById(R.id.iv_object_3);
                break;
        }
        slot.animator = createFlyAnimator(slot.icon);
        slot.iconReady = false;
        return slot;
    }

    private void initSlots() {
        for (int i = 0; i < 4; i++) {
            iconSlots.put(i, createSlot(i));
        }
    }

    /**
     * Fires on the scheduler's timer and moves to the UI thread; each tick fills up to four slots
     * with the next packages and then launches them.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        synchronized (packageList) {
                            for (int i = 0; i < iconSlots.size(); i++) {
                                // Example: with 12 packages, ticks one to three each assign four
                                // icons, leaving boostIndex at 12 after the third tick.
                                if (boostIndex >= packageList.size()) {
                                    break;
                                }
                                String packageName = packageList.get(boostIndex);
                                SlotHolder slot = iconSlots.get(i);
                                Drawable icon = PackageUtils.getPackageIcon(packageName);
                                slot.icon.setImageDrawable(icon);
                                slot.iconReady = true;
                                boostIndex++;
                            }
                        }
                        if (boostIndex >= packageList.size()) {
                            boostDone.set(true);
                        }
                        // Launches the slots filled on this tick; slots left unfilled have
                        // iconReady false and stay put.
                        startSlotAnimations();
                    }
                }
            });
        }
    };

    private void startBoostAnimation() {
        AppLog.d("ShortcutActivity", "startBoostAnim");

        // Pads the list to 12 with installed packages not already in it; a list already at 12 or
        // more is left as is.
        if (packageList.size() < 12) {
            List<PackageInfo> list = InstalledAppManager.getInstance().getPackageInfoList(false);
            for (PackageInfo info : list) {
                if (!packageList.contains(info.packageName)) {
                    packageList.add(info.packageName);
                    if (packageList.size() >= 12) {
                        break;
                    }
                }
            }
        }

        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);

        // Clearing both flags blocks showResult until the progress timer and the last fly-in have
        // both finished.
        resultReady = false;
        finishAllowed = false;

        // Starts at once and repeats every 1000 ms until showResult or onDestroy removes it.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, updateTask);
    }

    private void startSlotAnimations() {
        for (int i = 0; i < iconSlots.size(); i++) {
            final SlotHolder slot = iconSlots.get(i);
            // Staggers launches at 0, 200, 400 and 600 ms.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {
                    // Resetting iconReady after starting means a slot flies again only when a
                    // later tick gives it a new icon.
                    if (!isFinishing() && slot.iconReady) {
                        slot.icon.setVisibility(View.VISIBLE);
                        slot.animator.start();
                        slot.iconReady = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Integer division by 4, e.g. 12 packages give 3 * 1000 + 500 = 3500 ms and 14 packages
        // also give 3500 ms.
        long duration = ((packageList.size() / 4)) * 1000L + 500L;
        AppLog.d("shortcut", "duration: " + duration);
        return duration;
    }

    private void startProgressAnimation() {
        progressBar.setProgressAnim(100);
        progressBar.setAnimationDuration(getBoostDuration());
        progressBar.startCustomAnimation();
        // Uses the same duration as the bar, so resultReady turns true as the bar completes.
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    resultReady = true;
                    showResult(true);
                }
            }
        });
    }

    private void startPercentCounter() {
        // Counts 0 to 100 over the same duration, so the text keeps pace with the bar.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(getBoostDuration());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                percentText.setText((NumberFormatUtil.formatLocaleInteger(value)));
            }
        });
        valueAnimator.start();
    }

    /**
     * The clean callbacks are empty; the screen's flow does not depend on clean progress.
     */
    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String packageName, long size) {

    }

    @Override
    public void onCleanFinish() {

    }

    private void showResult(boolean setTime) {
        AppLog.d("ShortcutActivity", "showResult");

        // Returns early, with nothing saved or shown, until both gates are open.
        if (!finishAllowed || !resultReady) {
            return;
        }
        // The recent-boost path passes false, so the 30-minute window runs from the last completed
        // boost, not from each open.
        if (setTime) {
            SettingsStore.setLong("last_boost_time", System.currentTimeMillis());
        }

        // Stops the icon ticks once the result is on screen.
        TaskScheduler.removeScheduledTask(updateTask);

        findViewById(R.id.linAdView).setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);

        int count = pickBoostCount();
        if (count > 0) {
            // The count plus a percent sign fills the boost_memory format string, and the result
            // is rendered as HTML.
            findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.boost_memory), count + "%")));
        } else {
            findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
        }
        slideAdUp();
        // Without an ad yet, the screen closes 3 seconds later unless an ad shows during that
        // wait.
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

    private int pickBoostCount() {
        // nextInt(5) gives 0 to 4, so 0 items give 0, 1 to 3 give 2 to 6, 4 to 8 give 7 to 11, and
        // 9 or more give 12 to 16.
        int size = cleanItems.size();
        int count = 0;
        Random random = new Random();
        if (size == 0) {
            count = 0;
        } else if (size < 4) {
            count = random.nextInt(5) + 2;
        } else if (size < 9) {
            count = random.nextInt(5) + 7;
        } else {
            count = random.nextInt(5) + 12;
        }
        return count;
    }


    private void slideAdUp() {
        int height = DensityUtil.getScreenHeight();
        // The panel starts one screen height down; e.g. a height of 1920 px with 300 dp at 900 px
        // moves it up by 2820 / 2 = 1410, leaving its top at 510.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.linAdView), "translationY",
                0, -(height + DensityUtil.dp2Px(300)) / 2);
        animator.setDuration(1000);
        animator.start();
    }
}
