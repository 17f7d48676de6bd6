/*
 * Lists the apps to clean for battery saving, each with its share of battery use from the stats
 * manager, and lets the user untick apps before pressing the stop button. The ticked apps go to
 * MemoryCleaner with this activity as the callback. onCleanStart drops the unticked rows, keeps
 * them in pendingCleanSet for the next visit, and slides the remaining rows off screen one after
 * another. The result screen opens only after both onCleanFinish and the end of the last row's
 * animation, in either order, which the two atomic flags track. If nothing is pending and the last
 * save was under 30 minutes ago, onCreate goes straight to the result screen.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.BatteryMonitor;
import antivirus2018.booster.cleaner.manager.CleanListManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.batterystats.core.BatteryStatsManager;
import com.batterystats.model.AppBatteryStat;
import com.batterystats.model.RealTimeStatsData;
import com.avasto.antivirus.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveActivity extends BaseActivity implements MemoryCleaner.CleanCallback {

    private SaveAdapter adapter;
    private ListView batteryList;

    /**
     * Filled from the ticked entries when stop is pressed, and cleared in showAnimResult.
     */
    private ArrayList<ConfigItem> selectedApps = new ArrayList<>();
    private ArrayList<AppEntry> appEntries = new ArrayList<>();
    /**
     * Value sent to the result screen as "intent_data". It is set only by computeResultValue, so
     * it is still 0 on the early path in onCreate.
     */
    private long resultData;
    private RealTimeStatsData statsData;
    private TextView currentValueView;
    private Button stopButton;
    private int screenWidth;
    /**
     * True from the stop click until showResult. While true, onFinish does nothing, so back
     * presses cannot close the screen mid-clean.
     */
    private boolean cleaning;
    /**
     * Once a result screen has been started, onFinish skips opening the back destination.
     */
    private boolean resultShown;

    String[] dotFrames = new String[] {"", " .", " ..", " ..."};
    private int dotIndex = 0;

    // the result is shown only once both the clean and the removal animation have finished
    private AtomicBoolean cleanFinished = new AtomicBoolean(false);
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1000 × 60 × 30 = 1800000 ms, which is 30 minutes, compared against the time showResult
        // stored. The early jump applies only when no app was left unticked on a previous run.
        if(CleanListManager.pendingCleanSet.size() == 0 && System.currentTimeMillis() - SettingsStore.getLong("last_battery_save", 0) < 1000 * 60 * 30) {
            Intent resultIntent = IntentFactory.createActivityStartIntent(BatterySaveActivity.this, BatterySaveResultActivity.class);
            resultIntent.putExtra("intent_data", resultData);
            resultIntent.putExtra("back_to_main", shouldBackToMain());
            startActivity(resultIntent);
            // Setting this makes onFinish just finish; cleaning is still false here, so the finish
            // goes ahead.
            resultShown = true;
            onFinish();
        } else {
            setContentView(R.layout.activity_battery_save);
            // initViews creates the adapter and stop button that loadAppList and
            // setupStopButton then use, so this order matters.
            iniAdsBanner();
            initViews();
            loadAppList();
            setupStopButton();
        }
    }



    /**
     * Loads a banner with a default AdMob request. It must run after setContentView, because it
     * looks up the ad view.
     */
    public void iniAdsBanner() {

        AdView adview = this.findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adview.loadAd(adRequest);
    }

    private void initViews() {
        setPageTitle(R.string.page_battery_save);
        currentValueView = findViewById(R.id.current_value);
        stopButton = findViewById(R.id.stop_btn);
        // Stays disabled until loadAppList has built the entries.
        stopButton.setEnabled(false);
        batteryList = findViewById(R.id.battery_list);
        adapter = new SaveAdapter();
        batteryList.setAdapter(adapter);
        // Shows the remaining battery as a localized integer put into the percent format string.
        String leftPercent = String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(BatteryMonitor.getInstance().availBatteryPercent()));
        currentValueView.setText(leftPercent);
        // Used by animateRemove to slide each row a full screen width to the left.
        screenWidth = DensityUtil.getScreenWidth();
    }

    /**
     * Replaces the listener on the stop button. Only the first click that finds cleaning false
     * starts a clean.
     */
    private void setupStopButton() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cleaning) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    cleaning = true;
                    // Collects the ticked entries in their sorted list order.
                    for (AppEntry appEntry : appEntries) {
                        if (appEntry.info.enabled) {
                            selectedApps.add(appEntry.info);
                        }
                    }
                    computeResultValue(selectedApps);
                    // The cleaner gets a shallow copy, so clearing selectedApps later does not
                    // empty the list it was handed.
                    MemoryCleaner.getInstance().doMemoryClean(BatterySaveActivity.this, (ArrayList<ConfigItem>) selectedApps.clone(), 0);
                }
            }
        });
    }

    /**
     * One row of the list. info is the shared ConfigItem whose enabled flag doubles as the
     * checkbox state.
     */
    class AppEntry {
        public String packageName;
        public ConfigItem info;
        public double consumePercent;
    }

    /**
     * statsData is loaded first because findBatteryPercent reads it for every entry.
     */
    private void loadAppList() {
        statsData = BatteryStatsManager.getInstance(this).getStatsData();
        // With nothing left from an earlier run, the list is built off the UI thread while the
        // dots animation runs. Otherwise the pending set is used at once.
        if(CleanListManager.pendingCleanSet.size() == 0) {
            setDotsAnimation(true);
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final List<ConfigItem> list = (List<ConfigItem>) getIntent().getSerializableExtra("app_list");
                    // A null or empty "app_list" extra falls back to the clean list manager's
                    // list.
                    final List<ConfigItem> appList = list == null || list.size() == 0 ? CleanListManager.getInstance().getCleanList() : list;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips building rows once the activity is finishing.
                            if (!isFinishing()) {
                                for (ConfigItem item : appList) {
                                    // Every app starts ticked.
                                    item.enabled = true;
                                    AppEntry appEntry = new AppEntry();
                                    appEntry.packageName = item.name;
                                    appEntry.consumePercent = findBatteryPercent(item.name);
                                    appEntry.info = item;
                                    appEntries.add(appEntry);
                                }
                                sortAppEntries();
                                adapter.notifyDataSetChanged();
                                stopButton.setEnabled(true);
                                setDotsAnimation(false);
                                // The ticker was stopped just above, so this advice text replaces
                                // the scanning text for good.
                                findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);

                            }
                        }
                    });
                }
            });
        } else {
            // These are the apps the user unticked on a previous run, since onCleanStart stores
            // them here; they start ticked again.
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            for(ConfigItem item : CleanListManager.pendingCleanSet){
                item.enabled = true;
                AppEntry appEntry = new AppEntry();
                appEntry.packageName = item.name;
                appEntry.consumePercent = findBatteryPercent(item.name);
                appEntry.info = item;
                appEntries.add(appEntry);
            }
            stopButton.setEnabled(true);
            sortAppEntries();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs when the cleaner starts. It saves the unticked apps, removes their rows, and then
     * animates the rest away.
     */
    @Override
    public void onCleanStart() {
        // The pending set is rebuilt each time, so it holds only this run's unticked apps.
        CleanListManager.pendingCleanSet.clear();
        for (AppEntry entry : appEntries) {
            if (!entry.info.enabled) {
                CleanListManager.pendingCleanSet.add(entry.info);
            }
        }
        boolean isRemoved = false;
        // Removing from the end keeps the indexes not yet visited valid. For example, [A off, B
        // on, C off] removes index 2 and then index 0, leaving [B].
        for (int i = appEntries.size() - 1; i >= 0; i--) {
            AppEntry appEntry = appEntries.get(i);
            if (!appEntry.info.enabled) {
                appEntries.remove(i);
                isRemoved = true;
            }
        }
        if (isRemoved) {
            adapter.notifyDataSetChanged();
        }

        // After removals, waits 500 ms so the list can redraw before its child views are looked up.
        TaskScheduler.scheduleTaskOnUiThread(isRemoved ? 500L : 0, new Runnable() {
            @Override
            public void run() {
                // Finds the highest index still ticked. A value of -1 means there are no rows to
                // animate.
                int lastIdx = -1;
                for (int i = appEntries.size() - 1; i >= 0; i--) {
                    AppEntry appEntry = appEntries.get(i);
                    if (appEntry.info.enabled) {
                        lastIdx = i;
                        break;
                    }
                }
                // With no rows to animate, the animation counts as done at once. The result
                // appears now if the clean has also finished.
                if (lastIdx == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int i = 0; i < appEntries.size(); i++) {
                        AppEntry appEntry = appEntries.get(i);
                        if (appEntry.info.enabled) {
                            final int pos = i;
                            final int finalLast = lastIdx;
                            // Starts are staggered by 100 ms per row, so rows 0, 1 and 2 begin at
                            // 0, 100 and 200 ms.
                            TaskScheduler.scheduleTaskOnUiThread(i * 100, new Runnable() {
                                @Override
                                public void run() {
                                    // Children are indexed from the first row on screen; a row scrolled
                                    // off screen has none, and if it is the last one it still reports the end.
                                    View itemView = batteryList.getChildAt(pos - batteryList.getFirstVisiblePosition());
                                    if (itemView != null) {
                                        itemView.clearAnimation();
                                        // Only the last ticked row's animation reports completion.
                                        animateRemove(itemView, pos == finalLast);
                                    } else if (pos == finalLast) {
                                        animFinished.set(true);
                                        if (cleanFinished.get()) {
                                            animFinished.set(false);
                                            cleanFinished.set(false);
                                            showAnimResult();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Progress for each package is not shown.
     */
    @Override
    public void onClean(String packageName, long cleaned) {

    }

    /**
     * Whichever of this and the last animation's end arrives second opens the result. Both flags
     * are then reset, so the result opens once for each pair.
     */
    @Override
    public void onCleanFinish() {
        AppLog.d("debugtag", "clean finish");
        cleanFinished.set(true);
        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dots still run when the screen is left before the app list has loaded.
        setDotsAnimation(false);
    }

    /**
     * updateLastTime stores the time that the 30-minute check in onCreate compares against.
     */
    private void showResult(boolean updateLastTime) {
        AppLog.d("debugtag", "show result");
        if (!isFinishing()) {
            if (updateLastTime) {
                SettingsStore.setLong("last_battery_save", System.currentTimeMillis());
            }
            // Cleared before onFinish, which would otherwise refuse to finish.
            cleaning = false;
            Intent resultIntent = IntentFactory.createActivityStartIntent(BatterySaveActivity.this, BatterySaveResultActivity.class);
            resultIntent.putExtra("intent_data", resultData);
            resultIntent.putExtra("back_to_main", shouldBackToMain());
            startActivity(resultIntent);
            resultShown = true;
            // Posts a FlagCount with false for the feature id from the intent, which defaults to
            // 0. onBackPressed posts true instead.
            de.greenrobot.event.EventBus.getDefault().post(new FlagCount(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        // Logs an analytics event for the back press.
        Analytics.logEvent("省电页面-点击返回的次数");
        de.greenrobot.event.EventBus.getDefault().post(new FlagCount(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        // super.onBackPressed is not called, so onFinish decides whether the screen closes. While
        // cleaning, it stays open even though the event was already posted.
        onFinish();
    }

    public void onFinish() {
        if(!cleaning) {
            if(!resultShown) {
                // When no result screen was opened, the user is sent to the back destination, but
                // only when MainActivity is not active and shouldBackToMain allows it.
                if(!MainActivity.isActive && shouldBackToMain()) {
                    Intent intent = HotDotManager.getBackDestIntent(this);
                    startActivity(intent);
                }
            }
            finish();
        }
    }

    /**
     * Linear scan of the stats snapshot. The first matching package wins, and an app missing from
     * the stats gets 0.
     */
    private double findBatteryPercent(String packageName) {
        for (AppBatteryStat stat : statsData.appStats) {
            if (stat.packageName.equals(packageName)) {
                return stat.percent;
            }
        }
        return 0;
    }

    /**
     * Gives a random value by band of selected-app count: 0 apps give 0, 1 to 3 give 1 or 2, 4 to
     * 8 give 3 or 4, and 9 or more give 5 or 6. For example, 5 apps give 3 + nextInt(2), which is
     * 3 or 4.
     */
    private void computeResultValue(ArrayList<ConfigItem> selectedApps) {
        int count = selectedApps.size();
        Random random = new Random();
        if (count == 0) {
            resultData = 0;
        } else if (count < 4) {
            resultData = 1 + random.nextInt(2);
        } else if (count < 9) {
            resultData = 3 + random.nextInt(2);
        } else {
            resultData = 5 + random.nextInt(2);
        }
    }

    /**
     * Sorts ascending and then reverses, giving highest use first. Ties flip order: [A 0.1, B 0.3,
     * C 0.1] sorts to [A, C, B] and reverses to [B, C, A].
     */
    private void sortAppEntries() {
        synchronized (appEntries) {
            Collections.sort(appEntries, new ConsumeComparator());
            Collections.reverse(appEntries);
        }
    }

    private void setDotsAnimation(boolean start) {
        if(start) {
            // Runs dotsTicker at once and then every 400 ms. It is removed by the same Runnable
            // instance, so dotsTicker must not be replaced.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, dotsTicker);
        } else {
            TaskScheduler.removeScheduledTask(dotsTicker);
        }
    }

    /**
     * Each tick posts to the UI thread and appends the next of the four dot frames to the scanning
     * text.
     */
    Runnable dotsTicker = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Wrapping before use keeps the index within 0 to 3 while dotIndex keeps
                    // counting up.
                    dotIndex = dotIndex % 4;
                    String statusText = getText(R.string.scanning) + dotFrames[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(statusText);
                    dotIndex ++;
                }
            });
        }
    };

    /**
     * Empties the list and selection and then opens the result, storing the save time.
     */
    public void showAnimResult() {
        appEntries.clear();
        selectedApps.clear();
        adapter.notifyDataSetChanged();
        showResult(true);
    }

    /**
     * Slides the row left by the screen width over 600 ms and hides it at the end. With a width of
     * 1080 px, the offset at time 0.5 is -540. Only the last row gets a listener.
     */
    private void animateRemove(final View itemView, boolean last) {
        Animation anim = new Animation() {
            @Override
            public boolean willChangeBounds() {
                return true;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the final frame the row is set to GONE instead of being translated.
                if (interpolatedTime == 1) {
                    itemView.setVisibility(View.GONE);
                } else {
                    int offset = (int) (-screenWidth * interpolatedTime);
                    itemView.setTranslationX(offset);
                    itemView.requestLayout();
                }
            }
        };
        if (last) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AppLog.d("debugtag", "anim finish");
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

            });
        }

        anim.setDuration(600);
        anim.setRepeatCount(0);
        // Fill-after keeps the end state of the animation.
        anim.setFillAfter(true);
        anim.setFillBefore(false);
        itemView.startAnimation(anim);
    }

    /**
     * Each row's tag holds its position, which the click handler uses to find the entry to toggle.
     */
    private class SaveAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appEntries.size();
        }

        @Override
        public Object getItem(int i) {
            return appEntries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when there is no recycled view; after that, every field is rebound
                // for the current position.
                convertView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            }
            final AppEntry appEntry = appEntries.get(i);
            ((TextView) ViewFinder.get(convertView, R.id.consume_value)).setText(" " + BatteryFormatter.percentFormat(appEntry.consumePercent));
            ((TextView) ViewFinder.get(convertView, R.id.app_item_name)).setText(PackageUtils.getNameByPackage(appEntry.packageName));

            ViewFinder.get(convertView, R.id.app_item_check).setTag(Integer.valueOf(i));
            ((CheckBox) ViewFinder.get(convertView, R.id.app_item_check)).setChecked(appEntry.info.enabled);
            ((ImageView) ViewFinder.get(convertView, R.id.app_item_icon)).setImageDrawable(PackageUtils.getPackageIcon(appEntry.packageName));
            LinearLayout layout = ViewFinder.get(convertView, R.id.linear_layout_app_item);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the clicked row layout; the checkbox is found inside it, and the
                    // position comes from the tag set below.
                    CheckBox checkBox = v.findViewById(R.id.app_item_check);
                    boolean newState = !checkBox.isChecked();
                    int idx = (Integer) v.getTag();
                    // Changes the shared ConfigItem, so the stop click and onCleanStart see the
                    // new state.
                    appEntries.get(idx).info.enabled = newState;
                    checkBox.setChecked(newState);
                    // This local set only counts ticked entries.
                    // Stop is enabled while at least one app is ticked.
                    Set<AppEntry> tickedEntries = new HashSet<>();
                    for (AppEntry app : appEntries) {
                        if(app.info.enabled){
                            tickedEntries.add(app);
                        }
                    }
                    if(tickedEntries.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    // Rebinds every row so the checkboxes match the entries.
                    adapter.notifyDataSetChanged();
                }
            });
            layout.setTag(Integer.valueOf(i));
            return convertView;
        }
    }

    /**
     * Orders entries by ascending consumePercent, and equal values compare as 0.
     */
    class ConsumeComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry o1, AppEntry o2) {
            double v1 = o1.consumePercent;
            double v2 = o2.consumePercent;
            if (v1 != v2) {
                return v1 > v2 ? 1 : -1;
            }
            return 0;
        }
    }
}
