/*
 * Reports the cleaned size taken from the long "intent_data" extra, loads a native ad, and then
 * slides an ad panel up from the bottom of the screen. The panel holds either the feature cards
 * from FeatureFillView or the ad itself. adShown lets only the first of the 1500 ms timer and
 * onAdShow start that slide, with feature cards from the timer and the ad from onAdShow. After an
 * ad click, the page returns to the cards when it resumes if any cards exist, and otherwise exits
 * after one second. An EventBus subscription finishes the page when the feature picked here
 * reports that it is disabled.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Junk clean result page.
 */
public class JunkCleanResultActivity extends BaseActivity {
    private AdController adController;
    private Context context;
    private int featureId;
    private int featureCount;
    /**
     * Shared by the timer in scheduleAdPrompt and JunkResultAdView.onAdShow; whichever runs first
     * sets it and starts the slide-in.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Set by an ad click when feature cards exist, and used once in onResume.
     */
    private boolean pendingFeatureShow;
    private long cleanedSize;



    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean_result);
        initViews();
        HotDotManager.resetHotDotInfo(1);
        scheduleAdPrompt();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Back from an ad click: the panel slides down off screen and, once that ends, slides back
        // up showing the feature cards.
        if (pendingFeatureShow) {
            animateAdIn(true);
            pendingFeatureShow = false;
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register call in initViews.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adController = null;
    }

    private void initViews() {
        context = this;

        cleanedSize = getIntent().getLongExtra("intent_data", 0);

        setPageTitle(R.string.result_page_junk_clean);

        // Zero or a negative size shows the best-status text; otherwise it shows the cleaned label
        // followed by the formatted size.
        if (cleanedSize <= 0) {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(getResources().getString(R.string.junk_clean_result_status_best));
        } else {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(getResources().getString(R.string.cleaned)
                    + ": " + NumberFormatUtil.formatFileSize(this, cleanedSize, true, "0B"));
        }

        adController = new AdController(new JunkResultAdView(getWindow().getDecorView(), "",
                "<JUNK_RESULT_AD_UNIT_ID>", 2, "", false));
        adController.setRefreshWhenClicked(false);
        adController.refreshAD();
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_clean_result_title});
        // featureCount is whatever prepareContent returns; zero makes animateAdOut and onAdClicked
        // treat the page as having no feature cards.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this,
                FeatureFillView.FEATURE_JUNK, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int id, Intent intent) {
                        // Remembered so onEventMainThread can match a later FlagCount event to the
                        // feature that was picked.
                        featureId = id;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, id);
                        startActivity(intent);
                        finish();
                    }
                });
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Opens the back destination only when MainActivity is not active and shouldBackToMain allows
     * it, then finishes and ends the timed event started in logActivity.
     */
    private void exitPage() {
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(JunkCleanResultActivity.this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }

    private void scheduleAdPrompt() {
        // Fallback if no ad has been shown within 1500 ms: the panel slides in with the feature
        // cards, because skipFeature is false.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (!adShown.get()) {
                    adShown.set(true);
                    animateAdOut(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }


    private void animateAdIn(final boolean showFeature) {
        // Runs from 16 dp below the description block down to the screen height, moving the panel
        // off the bottom edge over 1000 ms after a 100 ms delay.
        int fromValue = findViewById(R.id.layout_des).getBottom() + DensityUtil.dp2Px(16);
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(fromValue, DensityUtil.getScreenHeight());
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                View adView = findViewById(R.id.ad_view);
                adView.setVisibility(View.VISIBLE);
                int value = (Integer) (animation.getAnimatedValue());
                // Each frame applies the animated value as translationY through a zero-duration
                // view animation.
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // showFeature is true when called from onResume, so the panel then slides back up
                // with the feature cards.
                if (showFeature) {
                    animateAdOut(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    private void animateAdOut(final boolean skipFeature) {
        RelativeLayout adLayout = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) adLayout.getLayoutParams();
        // Pins the panel's top 16 dp below the description block. The view_ad height is the screen
        // height minus 112 dp minus the description height; for example, a 1920 px screen, 112 dp
        // at 336 px and a 400 px block give 1184.
        adLayoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + DensityUtil.dp2Px(16);
        adLayout.setLayoutParams(adLayoutParams);
        ViewGroup.LayoutParams layoutParams = findViewById(R.id.view_ad).getLayoutParams();
        layoutParams.height = (DensityUtil.getScreenHeight() - DensityUtil.dp2Px(112) - findViewById(R.id.layout_des).getHeight());

        int fromValue = DensityUtil.getScreenHeight();
        // Translation runs from the full screen height down to 0, sliding the panel up into place
        // over 1000 ms after a 100 ms delay.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(fromValue, 0);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                View adView = findViewById(R.id.ad_view);
                adView.setVisibility(View.VISIBLE);
                int value = (Integer) (animation.getAnimatedValue());
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The content is chosen at the start of the slide: feature cards when not skipping
                // and featureCount is nonzero, otherwise the ad view.
                if (!skipFeature && featureCount != 0) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-垃圾清理结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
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
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    private class JunkResultAdView extends NativeAdConfig {

        public JunkResultAdView(View rootView, String fbKey, String admobKey, int admobType,
                                String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The first ad display slides the panel in with the ad (skipFeature true). If the
            // timer already did so, nothing moves.
            if(!adShown.get()) {
                adShown.set(true);
                animateAdOut(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // The AdMob view takes half of the screen height.
            return DensityUtil.getScreenHeight() / 2;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onAdClicked(boolean clicked) {
            // With cards, the return to them waits for onResume. Without cards, the page exits
            // 1000 ms after the click.
            if (featureCount > 0) {
                pendingFeatureShow = true;
                JunkCleanResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitPage();
                    }
                });
            }
        }

        @Override
        public void onRefreshClicked() {
            adController.forceRefreshAD(true);
        }
    }

    public void onEventMainThread(FlagCount flagCount) {
        // Finishes only for an event with a nonzero id that matches the feature picked on this
        // page and reports it as not enabled, and only if the page is not already finishing.
        if (flagCount.featureId != 0 && featureId == flagCount.featureId && !isFinishing() && !flagCount.enabled) {
            finish();
        }
    }
}
