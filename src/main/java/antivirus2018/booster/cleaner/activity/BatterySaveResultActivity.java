/*
 * Shows the result of a battery-saving run and then slides a panel up from the bottom holding
 * either promoted features or a native ad. The minutes passed in the launch intent drive the
 * headline text, and a feature list is prepared at the same time. The ad controller's first shown
 * ad and a 1500 ms fallback timer race to set adShown; whichever sets it first picks what the
 * panel shows. After an ad click the screen re-animates on resume. An EventBus subscription lets a
 * feature-state event close the screen.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import antivirus2018.booster.cleaner.common.BatteryUtils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveResultActivity extends BaseActivity {

    /**
     * Headline value: either a minute count or a promotion message when no saving was reported.
     */
    private TextView extendValueView;
    /**
     * Hidden when the intent carries no saving, because there is nothing to extend by.
     */
    private TextView extendByView;
    /**
     * Raw long from the "intent_data" extra; 0 means no saving, and it is narrowed to int before
     * use.
     */
    private long batteryExtra;
    private AdController adLoader;
    /**
     * Number of features the fill view prepared; 0 makes the panel fall back to the ad view and
     * makes an ad click close the screen.
     */
    private int featureCount;
    /**
     * Guard that lets only the first of the ad-shown callback or the fallback timer lay out the
     * bottom panel.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Set by an ad click when features exist, so the next onResume slides the ad away and shows
     * features.
     */
    private boolean needsReturnAnimation;
    /**
     * Feature chosen in the fill view, later compared against FlagCount events.
     */
    private int selectedFeature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_result);
        initViews();
        initAd();
        // Started after the ad request, so the timer only decides the panel if no ad was shown
        // within 1500 ms.
        scheduleAdFallback();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsReturnAnimation) {
            animateAdIn(true);
            needsReturnAnimation = false;
        }
    }

    private void initViews() {

        setPageTitle(R.string.result_page_battery_save);
        extendValueView = findViewById(R.id.tv_extend_value);

        extendByView = findViewById(R.id.tv_extend_by);
        batteryExtra = getIntent().getLongExtra("intent_data", 0);
        if (batteryExtra == 0) {
            extendByView.setVisibility(View.GONE);
            extendValueView.setText(R.string.battery_result_good_promotion);
        } else {
            // Random offset of 2, 3 or 4, since Math.random() * 3 + 2 lies in [2, 5) and is
            // truncated.
            int random =   (int)(Math.random() * 3 + 2);
            int batteryExtendMin = (int) batteryExtra;
            int extMin = BatteryUtils.availBatteryTime(this, batteryExtendMin);
            // For example, an extMin of 125 gives 125 / 10 = 12 by integer division, plus 2–4, so
            // 14 to 16 minutes are shown.
            int showMin = extMin / 10 + random;
            extendValueView.setText(NumberFormatUtil.formatLocaleInteger(showMin) + ResourceUtil.getString(R.string.minute));
        }

        FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
        // The returned count is kept in featureCount and later decides between features and the
        // ad; selecting a feature launches its intent tagged with the feature id and closes this
        // screen.
        featureCount = featureFillView.prepareContent(this, FeatureFillView.FEATURE_BATTERY, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int feature, Intent intent) {
                selectedFeature = feature;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, feature);
                BatterySaveResultActivity.this.startActivity(intent);
                BatterySaveResultActivity.this.finish();
            }
        });
        // The registration check avoids registering twice; onDestroy undoes this so events stop
        // arriving after the screen is gone.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void initAd() {
        adLoader = new AdController(new ResultAdListener(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        // Refreshing is left off after a click, so returning from an ad keeps the same ad instead
        // of reloading.
        adLoader.setRefreshWhenClicked(false);
        adLoader.refreshAD();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    public void onFinish() {
        // Opens the back destination only when the main screen is not already running and the
        // caller wants to go back to main, so no second main screen is stacked.
        if (!MainActivity.isActive && shouldBackToMain()) {
            Intent backIntent = HotDotManager.getBackDestIntent(this);
            startActivity(backIntent);
        }
        finish();
        // Closes the timed event that logActivity opened with the same key.
        Analytics.endTimedEvent("结果页停留时间");
    }


    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops the controller reference once the activity is destroyed.
        adLoader = null;
    }

    private void scheduleAdFallback() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // The ad did not show in time, so the panel is filled with features, or with the
                // ad view if no features were prepared.
                if (!adShown.get()) {
                    adShown.set(true);
                    showFeatureOrAd(false);
                    FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
                    featureFillView.prepareAdView();
                }
            }
        });
    }

    private void animateAdIn(final boolean showFeature) {
        View des = findViewById(R.id.layout_des);
        // Start position is just below the description block plus a 16 dp gap, matching the top
        // margin that showFeatureOrAd sets.
        int endY = des.getBottom() + DensityUtil.dp2Px(16);
        // Animates translationY downward to screen height, sliding the panel off screen before it
        // is replaced.
        ValueAnimator adAnim = ValueAnimator.ofInt(endY, DensityUtil.getScreenHeight());
        adAnim.setDuration(1000);
        adAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        adAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the slide-out ends does the panel slide back in, now with features.
                if (showFeature) {
                    showFeatureOrAd(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        adAnim.setStartDelay(100);
        adAnim.start();
    }

    private void showFeatureOrAd(final boolean showAd) {
        RelativeLayout adView = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // The panel sits 16 dp under the description block, so the layout must already be measured
        // for getBottom() and getHeight() to be non-zero.
        lp.topMargin = findViewById(R.id.layout_des).getBottom() + DensityUtil.dp2Px(16);
        adView.setLayoutParams(lp);
        // Fills the space left on screen: screen height minus 112 dp minus the description height.
        findViewById(R.id.view_ad).getLayoutParams().height = DensityUtil.getScreenHeight() - DensityUtil.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Slides the panel from off screen (translationY = screen height) up to its laid-out
        // position at 0.
        ValueAnimator adAnim = ValueAnimator.ofInt(DensityUtil.getScreenHeight(), 0);
        adAnim.setDuration(1000);
        adAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();

            }
        });
        adAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Features win only when an ad is not being forced and at least one feature
                // exists; otherwise the ad view is shown and the feature list hidden.
                if (!showAd && featureCount != 0) {
                    FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
                    featureFillView.setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-省电结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }

                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
                    featureFillView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        adAnim.setStartDelay(100);
        adAnim.start();
    }

    public void onEventMainThread(FlagCount flagCount) {
        // Finishes only for a real feature id (non-zero) that matches the user's selection, when
        // the event reports it not enabled and the screen is not already finishing.
        if (flagCount.featureId != 0 && selectedFeature == flagCount.featureId && !isFinishing() && !flagCount.enabled) {
            finish();
        }
    }

    private class ResultAdListener extends NativeAdConfig {
        public ResultAdListener(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Takes the slot only if the fallback timer has not already filled the panel with
            // features.
            if (!adShown.get()) {
                adShown.set(true);
                showFeatureOrAd(true);
            }
        }

        @Override
        public void onRefreshClicked() {
            adLoader.forceRefreshAD(true);
        }

        @Override
        public int getAdmobHeight() {
            // Ad height is half the screen height.
            return DensityUtil.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean clicked) {
            // With features available, the click sets up the return animation for onResume;
            // without any, the screen closes itself 1000 ms later through the normal finish path.
            if (featureCount > 0) {
                needsReturnAnimation = true;
                FeatureFillView featureFillView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
                featureFillView.prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }

}
