/*
 * Drives the memory boost screen. onCreate either shows the result at once or builds the app list
 * on a worker thread and hands it to startBoost on the UI thread. MemoryCleaner then stops the
 * apps BOOST_INTERVAL apart, calling onClean for each app and onCleanFinish at the end.
 * onCleanFinish records the boost time and memory use, then calls showResult with the bytes freed.
 * FlagCount events mark the start and end of the run for the feature that opened the page.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.MemoryUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.CircleProgressBar;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Memory boost: stops the background apps handed over in "intent_data" (or found now), one by
 * one on screen, then shows the memory freed and the feature cards. A boost within the last 30
 * minutes goes straight to the "optimal" result.
 */
public class BoostResultActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    /**
     * Milliseconds between stopped apps; the progress ring's animation length is derived from it.
     */
    private static final long BOOST_INTERVAL = 200L;

    private ArrayList<ConfigItem> apps;
    private int cleanedCount;
    /**
     * Available memory sampled just before cleaning; onCleanFinish subtracts it from a fresh
     * reading.
     */
    private long availableBefore;
    private CircleProgressBar progressBar;
    private AdController adController;
    /**
     * Feature whose card was picked on the result, compared with later FlagCount events.
     */
    private int featureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        setPageTitle(R.string.result_page_boost);
        progressBar = findViewById(CircleProgressBar.class, R.id.cpb_boost_progress);
        EventBus.getDefault().register(this);
        // FlagCount goes out with true here and with false from onCleanFinish, for the id in
        // EXTRA_FEATURE_ID, or 0 when that extra is absent.
        EventBus.getDefault().post(new FlagCount(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        // 1800000 ms is 30 minutes; passing -1 makes showResult show the optimal text without any
        // boost.
        if (System.currentTimeMillis() - SettingsStore.getLong("last_boost_time", 0L) < 1800000L) {
            showResult(-1);
            return;
        }
        @SuppressWarnings("unchecked")
        final ArrayList<ConfigItem> given = (ArrayList<ConfigItem>) getIntent().getSerializableExtra("intent_data");
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; a missing or empty list falls back to MemoryCleaner's
                // current cleanable apps.
                final ArrayList<ConfigItem> list = given != null && given.size() > 0 ? given : MemoryCleaner.getInstance().getCanCleanList(true, true);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left while the list was built, so no boost starts on a
                        // finishing page.
                        if (!isFinishing()) {
                            startBoost(list);
                        }
                    }
                });
            }
        });
    }

    private void startBoost(ArrayList<ConfigItem> list) {
        apps = list;
        availableBefore = MemoryUtil.available();
        findViewById(TextView.class, R.id.tv_boost_count).setText(NumberFormatUtil.formatLocaleInteger(list.size()));
        progressBar.setProgress(0);
        progressBar.setProgressAnim(100);
        // One interval per app plus one: 5 apps give 6 × 200 = 1200 ms of animation.
        progressBar.setAnimationDuration(BOOST_INTERVAL * (list.size() + 1));
        progressBar.startCustomAnimation();
        MemoryCleaner.getInstance().doMemoryClean(this, list, BOOST_INTERVAL);
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String pkg, long time) {
        // Callbacks can still arrive after the page starts finishing; they are ignored then.
        if (isFinishing()) {
            return;
        }
        cleanedCount++;
        findViewById(ImageView.class, R.id.iv_boost_app_icon).setImageDrawable(PackageUtils.getPackageIcon(pkg));
        findViewById(TextView.class, R.id.tv_boost_app_name).setText(PackageUtils.getNameByPackage(pkg));
        // Shows the apps still to go: with 5 apps, the second callback shows 3.
        findViewById(TextView.class, R.id.tv_boost_count).setText(NumberFormatUtil.formatLocaleInteger(apps.size() - cleanedCount));
    }

    @Override
    public void onCleanFinish() {
        if (isFinishing()) {
            return;
        }
        // Clamped at zero, since available memory can also fall during the boost.
        long freed = Math.max(0L, MemoryUtil.available() - availableBefore);
        long total = MemoryUtil.total();
        SettingsStore.setLong("last_boost_time", System.currentTimeMillis());
        if (total > 0) {
            // Stores the percent of memory in use after the boost: 3000 MB total and 1200 MB
            // available give 60. The check keeps a zero total from being a divisor.
            SettingsStore.setKeepBoostPromotion((int) ((total - MemoryUtil.available()) * 100L / total));
        }
        SettingsStore.setBoolean("boost_show_main_anim", true);
        HotDotManager.resetHotDotInfo(2);
        EventBus.getDefault().post(new FlagCount(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        showResult(freed);
    }

    /** freed < 0 means no boost ran because the last one was recent. */
    private void showResult(long freed) {
        findViewById(R.id.layout_boosting).setVisibility(View.GONE);
        findViewById(R.id.layout_des).setVisibility(View.VISIBLE);
        TextView title = findViewById(TextView.class, R.id.tv_result_title);
        TextView des = findViewById(TextView.class, R.id.tv_result_des);
        // A boost that stopped no apps also reads as optimal, whatever the memory change.
        if (freed < 0 || cleanedCount == 0) {
            title.setText(R.string.optimal_upper);
            des.setText(R.string.best_performance);
        } else {
            title.setText(NumberFormatUtil.formatFileSize(this, freed, true, "0B"));
            des.setText(String.format(ResourceUtil.getString(R.string.boost_result_stopped), NumberFormatUtil.formatLocaleInteger(cleanedCount)));
        }
        FeatureFillView featureView = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
        // prepareContent returns how many feature cards it filled; with none, the ad slot is shown
        // instead.
        int count = featureView.prepareContent(this, FeatureFillView.FEATURE_BOOST, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int feature, Intent intent) {
                featureId = feature;
                startActivity(intent);
                finish();
            }
        });
        featureView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_ad).setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        // The controller is given the window's decor view to find its ad views.
        adController = new AdController(new NativeAdConfig(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adController.setRefreshWhenClicked(false);
        adController.refreshAD();
    }

    @Override
    protected void logActivity() {
        // Starts the timed event that onBackPressed ends under the same name.
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    public void onBackPressed() {
        // Opens the back destination only when the home screen is not in the back stack and the
        // caller asked to return home.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    /** Closes this page when the feature opened from its card reports itself not enabled. */
    public void onEventMainThread(FlagCount msg) {
        if (msg.featureId != 0 && msg.featureId == featureId && !msg.enabled && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate, so no FlagCount reaches a destroyed page.
        EventBus.getDefault().unregister(this);
        adController = null;
    }
}
