/*
 * Shows the result of a phone-cooling run, then replaces the lower area with either a native ad or
 * a panel of feature suggestions. onCreate reads the temperature drop from the intent, starts the
 * AdController, may show a rate prompt, and arms a 1.5 second timer. Whichever comes first, the
 * ad's onAdShow or that timer, claims resultShown and calls showAdView, which slides the lower
 * panel up. After an ad click with features available, onResume slides the ad away and brings in
 * the feature panel. The activity listens on EventBus for FlagCount and finishes when the feature
 * opened from here reports being disabled.
 */
package antivirus2018.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.dialog.BaseDialog;
import antivirus2018.booster.cleaner.view.dialog.GuideGradeDialog;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoolerResultActivity extends BaseActivity {
    private TextView titleView;
    private TextView descView;
    private long resultValue;
    /**
     * Guards the single reveal of the lower panel. It is set by either onAdShow or the delayed
     * task, and only the first one to see false calls showAdView.
     */
    private AtomicBoolean resultShown = new AtomicBoolean(false);
    private Context context;
    private View adView;
    private AdController adController;
    /**
     * Set when an ad click leaves feature cards to show. onResume consumes it on return, so the
     * swap animation runs once when the user comes back.
     */
    private boolean pendingRefresh;
    /**
     * Number of feature cards FeatureFillView prepared; 0 means there is nothing to show in place
     * of the ad.
     */
    private int featureCount;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler_result);
        initViews();
        showRateDialog();
        scheduleAdReveal();

    }
    @Override
    protected void onResume(){
        super.onResume();
        if(pendingRefresh){
            animateAdIn(true);
            pendingRefresh=false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register call in initViews; the isRegistered check skips unregistering when
        // no registration is in place.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        adController = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithBack so the timed analytics event is ended and the back
        // destination is opened when needed.
        finishWithBack();
    }

    @Override
    protected void logActivity() {
        Analytics.logEvent("结果页停留时间", true);
    }

    private void initViews() {
        this.context = this;
        // intent_data carries the temperature drop in degrees; a missing extra reads as 0.
        resultValue = getIntent().getLongExtra("intent_data", 0);
        adView = findViewById(R.id.ad_view);
        titleView = findViewById(R.id.tv_result_title);
        descView = findViewById(R.id.tv_result_des);
        // Example: 5 gives "5℃". A value of 0 is replaced below by the optimal text with the
        // description hidden. A negative value leaves the title empty while the description still
        // shows.
        titleView.setText(resultValue > 0 ? String.format(Locale.getDefault(), "%d", resultValue)+"℃": "");
        if(resultValue==0){
            titleView.setText(ResourceUtil.getString(R.string.optimal_upper));
            descView.setVisibility(View.GONE);
        }else{
            descView.setVisibility(View.VISIBLE);
            descView.setText(ResourceUtil.getString(R.string.cooler_result_reduce));
        }
        setPageTitle(R.string.result_page_cooler);
        // Uses admob type 2 with a 300000 ms (5 minute) refresh interval. Refreshing on click
        // stays off, and refreshAD starts the first load right away.
        adController = new AdController(new ResultAd(getWindow().getDecorView(), "","ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        adController.setRefreshInterval(300000L);
        adController.setRefreshWhenClicked(false);
        adController.refreshAD();
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adController.performClick()) {
                }
            }
        });
        // prepareContent returns how many feature cards it filled, which later decides whether the
        // ad or the feature panel appears. Choosing a card records its id in featureId, tags the
        // intent with it, opens the feature and closes this page.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, FeatureFillView.FEATURE_COOLER, this.shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int feature, Intent intent) {
                featureId = feature;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, feature);
               startActivity(intent);
               finish();
            }
        });
        // Registration lets onEventMainThread receive FlagCount; the guard stops a double
        // register.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    private void showRateDialog() {
        // The rate prompt, when the server config enables it for the phone's language. OK opens
        // this app's store page.
        if (ServerConfigManager.getInstance().isGoogleRateEnable()
                && ServerConfigManager.getInstance().getGoogleRateLanguageList().contains(Locale.getDefault().getLanguage())) {
            new GuideGradeDialog(context, new BaseDialog.ActionListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    app.goToMarket(CoolerResultActivity.this, getPackageName());
                }
            }).show();
        }
    }

    private void finishWithBack() {
        // If the main screen is not running and this page should lead back to it, the back
        // destination is started before finishing so the user lands on it.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
        // Closes the timed event opened under the same name in logActivity.
        Analytics.endTimedEvent("结果页停留时间");
    }

    /**
     * Ad callbacks for the result page. Each one reads or changes the activity's fields, tying ad
     * events to the panel state.
     */
    private class ResultAd extends NativeAdConfig {

        public ResultAd(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }


        @Override
        public void onRefreshClicked() {
            adController.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Reveals the ad only if the 1.5 second timer has not already shown the lower panel.
            if (!resultShown.get()) {
                resultShown.set(true);
                showAdView(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // The Admob view is half the screen tall, e.g. 960 px on a 1920 px screen.
            return DensityUtil.getScreenHeight() / 2;
        }


        @Override
        public void onAdClicked(boolean clicked) {
            // With feature cards, the swap is deferred through pendingRefresh until onResume runs
            // on return. Without any cards, the page closes itself one second later through
            // finishWithBack.
            if(featureCount>0){
                pendingRefresh = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }else{
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        finishWithBack();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

    }

    // Shows the result panel if no ad has been shown within 1.5 seconds.
    private void scheduleAdReveal() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // If an ad already claimed resultShown, this does nothing. Otherwise
                // showAdView(false) picks the feature panel, or the ad area when featureCount is
                // 0, and prepareAdView is called on the feature view.
                if (!resultShown.get()) {
                    resultShown.set(true);
                    showAdView(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();

                }
            }
        });
    }

    /**
     * Slides the ad panel down from just under layout_des to the screen's bottom edge over one
     * second, after a 100 ms delay. When showFeature is true, the end of that slide calls
     * showAdView(false), which brings the feature panel up. Example: a layout_des bottom at 600 px
     * plus 16 dp as 48 px gives a run from 648 to the screen height.
     */
    private void animateAdIn(final boolean showFeature) {
        int startY=DensityUtil.dp2Px(16)+findViewById(R.id.layout_des).getBottom() ;
        ValueAnimator va = ValueAnimator.ofInt(startY,DensityUtil.getScreenHeight());
        va.setDuration(1000); // animation duration in milliseconds

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame makes the panel visible and jumps its translationY to the current
                // value with a zero-duration animation, so the ValueAnimator alone paces the
                // motion.
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate()
                        .translationY(value)
                        .setDuration(0)
                        .start();
            }

        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (showFeature) {
                    showAdView(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.setStartDelay(100);
        va.start();
    }

    /**
     * Positions the lower panel under layout_des, sizes the ad area to fill the rest of the
     * screen, and slides the panel up from a translation of the full screen height to 0.
     */
    private void showAdView(final boolean showAd) {
        RelativeLayout adView = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        params.topMargin = findViewById(R.id.layout_des).getBottom() + DensityUtil.dp2Px(16);
        adView.setLayoutParams(params);
        int endTop = DensityUtil.getScreenHeight();
        int startTop = 0;
        // Ad area height is the screen height minus 112 dp minus the layout_des height. Example:
        // 1920 − 336 − 400 = 1184 px at 3x density.
        findViewById(R.id.view_ad).getLayoutParams().height = DensityUtil.getScreenHeight() - DensityUtil.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        ValueAnimator va = ValueAnimator.ofInt(endTop, startTop);

        va.setDuration(1000); // animation duration in milliseconds

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate()
                        .translationY(value)
                        .setDuration(0)
                        .start();
            }

        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The feature panel is chosen only when showAd is false and cards exist, so
                // showAdView(false) with featureCount 0 still shows the ad area. The choice is
                // made at animation start so the right child is visible while it slides.
                if (!showAd && (featureCount != 0)) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-降温页面结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);

                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.setStartDelay(100);
        va.start();
    }
    /**
     * Id of the feature card the user opened from this page; it stays 0 until a card is chosen.
     */
    private int featureId;
    /**
     * greenrobot EventBus delivers FlagCount here on the main thread. Events with id 0, for a
     * different feature, or arriving while the page is finishing are ignored. A matching event
     * whose enabled is false closes the page. Because featureId starts at 0 and id-0 events return
     * early, nothing happens before a card is chosen.
     */
    public void onEventMainThread(FlagCount msg){
        if(msg.featureId==0){
            return;
        }
        if(featureId!=msg.featureId){
            return;
        }
        if(isFinishing()){
            return;
        }
        if(!msg.enabled){
            finish();
        }
    }

}
