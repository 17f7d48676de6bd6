/*
 * Runs the boost home card: a memory wave with its percent, CPU temperature, battery level,
 * network speed and name, a top-three battery-drain list and an optional native ad. doInit builds
 * the views, binds clicks and registers a connectivity receiver; becomeVisible and becomeInVisible
 * start and stop a repeating BoostUpdateTask, whose updateData reads memory and temperature into
 * atomic fields and posts updateBoostView and updateTemperatureView to the UI thread. The
 * onEventMainThread handlers apply battery, speed, network and drain events, several only while
 * the card is scrolled up. canCleanList and batterySaveList are filled by background runnables and
 * read by click handlers, both while holding each list's own lock.
 */
package antivirus2018.booster.cleaner.home.boost;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import antivirus2018.booster.cleaner.activity.BatteryInstantActivity;
import antivirus2018.booster.cleaner.activity.BatteryRankActivity;
import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.CoolerActivity;
import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.broadcast.NetworkChangeReceiver;
import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.common.BatteryUtils;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.MemoryUtil;
import antivirus2018.booster.cleaner.common.NetworkTypeNames;
import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.SpeedFormatUtils;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.ToastUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.BatteryInstantManager;
import antivirus2018.booster.cleaner.manager.BatteryMonitor;
import antivirus2018.booster.cleaner.manager.CleanListManager;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.event.BatteryInfo;
import antivirus2018.booster.cleaner.model.event.NetworkItem;
import antivirus2018.booster.cleaner.model.event.ResultHolder;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.model.pojo.SelectableItem;
import antivirus2018.booster.cleaner.page.base.AbstractPage;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.BoostColorProgressBar;
import antivirus2018.booster.cleaner.view.CircleProgressBar;
import antivirus2018.booster.cleaner.view.MainPageScrollView;
import antivirus2018.booster.cleaner.view.wave.WaveView;

import com.batterystats.core.BatteryStatsManager;
import com.batterystats.model.AppBatteryStat;
import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 优化卡片View
 */
public class BoostMainPage extends AbstractPage implements View.OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Memory-use percent at or above which the wave and boost button turn red, unless a boost ran
     * in the last 30 minutes. It is public, static and not final, so code elsewhere can move the
     * threshold for every page.
     */
    public static int ALERT_PERCENT = 60;
    private ViewGroup contentView;
    private AdController boostAd;
    /**
     * Set to true by BoostAdConfig.onAdShow; after that, becomeVisible reloads the ad only while
     * the card is scrolled up.
     */
    private boolean adShown;
    /**
     * Created once in init and shared by every schedule and removal call, so removeScheduledTask
     * always targets the same runnable that was scheduled.
     */
    private BoostUpdateTask updateTask;
    /**
     * Snapshot of cleanable items, replaced in the background by pageOnResume and cloned into the
     * boost intent; both sides synchronize on this list.
     */
    private ArrayList<ConfigItem> canCleanList = new ArrayList();
    /**
     * Filled by getBatteryCleanCount on a background task and cloned into the battery-save intent
     * in onClick; both sides synchronize on this list.
     */
    private ArrayList<ConfigItem> batterySaveList = new ArrayList();
    private TextView downSpeedView;
    private TextView upSpeedView;
    private TextView networkNameView;
    /**
     * Atomic because updateData sets it and the UI-thread runnables read it; the value is in
     * degrees Celsius, as the "℃" suffix in updateTemperatureView shows.
     */
    private AtomicInteger temperature = new AtomicInteger(0);
    private long downSpeed;
    private long upSpeed;
    private MainPageScrollView scrollView;
    /**
     * True only after onScroll reports the cards fully aligned at the top; it gates ad reloads,
     * wave visibility and the AppGroup and ResultHolder handlers.
     */
    private boolean scrolledUp = false;
    private BoostColorProgressBar batteryProgress;
    private BoostColorProgressBar batteryBestProgress;
    private BoostColorProgressBar temperatureProgress;
    private BoostColorProgressBar temperatureBestProgress;
    private WaveView waveView;
    private BroadcastReceiver networkReceiver;
    /**
     * Guards showAllAnim so the count-up animation runs once; pageOnResume clears it to replay the
     * animation.
     */
    private AtomicBoolean animStarted = new AtomicBoolean(false);
    /**
     * Stays false until the first showAllAnim; while false, updateBoostView leaves the percent
     * text and displayPercent untouched so the animation owns them.
     */
    private AtomicBoolean percentShown = new AtomicBoolean(false);
    /**
     * Percent currently on screen, used as the start value of the next animation.
     */
    private AtomicInteger displayPercent = new AtomicInteger(0);
    private AtomicLong totalMemory = new AtomicLong(0);
    private AtomicLong usedMemory = new AtomicLong(0);
    /**
     * Ceiling read from SettingsStore; when not zero, the shown memory percent is capped near it.
     */
    private AtomicInteger promotionPercent = new AtomicInteger(0);
    /**
     * Memory percent computed by updateBoostView and used as the animation target.
     */
    private AtomicInteger boostPercent = new AtomicInteger(0);
    private TextView cpuTempDesc;
    /**
     * Width captured once from the temperature label; 0 means it has not been captured yet.
     */
    private int tempDescWidth;
    private ArrayList networkSpeedList;

    public BoostMainPage(Activity activity, int pageResId, boolean lazyInit) {
        super(activity, pageResId, lazyInit);
    }

    /**
     * Order matters: init must create the views before setUpListeners binds clicks to them and
     * before the receiver can trigger updates.
     */
    @Override
    protected void doInit() {
        this.init();
        this.setUpListeners();
        this.registerNetWorkStateChangeReceiver();
    }

    /**
     * Registers against the activity; onDestroy unregisters the same instance. Each call replaces
     * networkReceiver and onDestroy only unregisters the instance held in that field, so this
     * should run once per page.
     */
    public void registerNetWorkStateChangeReceiver() {
        this.networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.activityRef.get().registerReceiver(this.networkReceiver, filter);
    }

    /**
     * Inflates the scrolling card content, wires the scroll view, looks up every view the updaters
     * touch, fills the first values and starts the two-second update task. The view lookups below
     * need contentView to exist, so inflation must come first.
     */
    public void init() {
        this.scrollView = this.findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        this.scrollView.setListener(this);
        this.contentView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_boost_card_root, null);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.contentView.findViewById(R.id.layout_stub).getLayoutParams();
        // The stub's height and the wrapper's minimum height come from shared values in
        // AppFilterList rather than from the layout file.
        layoutParams.height = AppFilterList.cardStubHeight;
        this.contentView.findViewById(R.id.layout_stub).setLayoutParams(layoutParams);
        this.contentView.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(AppFilterList.cardWrapperMinHeight);
        // The content is inflated with no parent and is only attached here, so nothing from it is
        // on screen before this call.
        this.scrollView.prepareContent(this.activityRef.get(), this.contentView);
        this.scrollView.setShadowBrotherView(this.findViewById(R.id.shadow_brother_view));
        // Pairs stub ids inside the scrolling content with the page views of the same role, the
        // wave and the memory label, for the scroll view to use.
        this.scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                this.put(R.id.layout_wave_stub, BoostMainPage.this.findViewById(R.id.view_wave));
                this.put(R.id.tv_memory_desc_stub, BoostMainPage.this.findViewById(R.id.tv_memory_desc));
            }
        });
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.waveView = this.findViewById(WaveView.class, R.id.view_wave);
        // The wave starts visible; becomeInVisible and onScroll hide it later.
        this.waveView.onVisibleChanged(View.VISIBLE);
        // The percent starts at 0 so the first showAllAnim counts up from 0 to the measured value.
        this.findViewById(TextView.class, R.id.tv_memory_percent).setText(this.formatPercent(0));
        this.temperatureProgress = this.contentView.findViewById(R.id.view_temperature_progressbar);
        // Uses the same 60-degree mark as updateTemperatureView, which turns the reading red above
        // 60.
        this.temperatureProgress.setFirstLevel(60);
        this.temperatureProgress.setFirstProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));
        this.temperatureProgress.setScoendProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));
        this.temperatureBestProgress = this.contentView.findViewById(R.id.view_temperature_progressbar_best);
        this.temperatureBestProgress.setScoendProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
        this.cpuTempDesc = this.contentView.findViewById(R.id.tv_cpu_temp_des);
        this.batteryProgress = this.contentView.findViewById(R.id.view_battery_progressbar);
        this.batteryProgress.setScoendProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));
        // Both battery bars start from the monitor's current level; BatteryInfo events keep them
        // current afterwards.
        this.batteryProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        this.batteryBestProgress = this.contentView.findViewById(R.id.view_battery_progressbar_best);
        this.batteryBestProgress.setScoendProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
        this.batteryBestProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        this.downSpeedView = this.contentView.findViewById(R.id.down_network_speed_txt);
        this.upSpeedView = this.contentView.findViewById(R.id.up_network_speed_txt);
        this.networkNameView = this.contentView.findViewById(R.id.tv_network_name);
        this.updateBatteryView();
        this.refreshPlaceholder();
        this.updateNetworkSpeed();
        this.updateBatteryRank();
        // The null check keeps a second init from scheduling a second periodic task.
        if (this.updateTask == null) {
            this.updateTask = new BoostUpdateTask();
            // Runs immediately, then every 2000 ms; the scheduler's name says the period includes
            // the task's own running time.
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 2000L, this.updateTask);
        }

        // Does nothing unless the page is already visible and the server enables the ad;
        // becomeVisible calls it again.
        this.loadBoostAd();
        // Applies the font treatment to the listed text views, which are looked up under
        // getView().
        FontManager.setFontTypeTransation(this.getView(), new int[]{R.id.tv_app_num, R.id.tv_cpu_temp, R.id.tv_memory_percent, R.id.tv_memory_desc, R.id.tv_app_des, R.id.tv_ram_des, R.id.tv_cpu_temp_des, R.id.down_network_speed_txt, R.id.up_network_speed_txt, R.id.tv_network_name, R.id.tv_instant_battery_title, R.id.tv_boost_power, R.id.tv_boost_drain, R.id.tv_boost_instant_battery_check, R.id.tv_realtime_power, R.id.tv_realtime_drain, R.id.tv_battery_usage_rank, R.id.tv_battery_rank_app_name_0, R.id.tv_battery_rank_app_name_1, R.id.tv_battery_rank_app_name_2, R.id.tv_battery_rank_app_percent_0, R.id.tv_battery_rank_app_percent_1, R.id.tv_battery_rank_app_percent_2, R.id.tv_battery_rank_view_more, R.id.tv_network_security, R.id.tv_network_security_more, R.id.tv_network_name_title});
    }

    /**
     * All seven ids go to onClick; the wave and the memory label both start the boost flow.
     */
    private void setUpListeners() {
        this.bindClicks(new int[]{R.id.layout_cpu_cooler, R.id.layout_battery_save, R.id.layout_network_security, R.id.view_wave, R.id.tv_memory_desc, R.id.layout_draining_battery, R.id.layout_boost_card_battery_usage_rank}, this);
    }

    /**
     * Creates the ad controller at most once, and only when the server config allows it and the
     * page is visible; a fresh controller is refreshed at once.
     */
    private void loadBoostAd() {
        if (this.boostAd == null && ServerConfigManager.getInstance().isMainBoostAdEnable() && this.visible) {
            // Builds the ad with an AdMob key, type 2 and a non-banner layout; the Facebook key
            // and tag are empty strings.
            this.boostAd = new AdController(new BoostAdConfig(this.getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
            // With this set, the controller refreshes the ad after it is clicked.
            this.boostAd.setRefreshWhenClicked(true);
            this.boostAd.refreshAD();
        }

    }

    /**
     * Starts real-time battery stats for this page, then, once init has run, reloads the ad if
     * none has shown or the card is scrolled up, restores the wave, refreshes battery and
     * temperature and restarts the periodic task.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        BatteryInstantManager.getInstance().startRealTimeStats(this);
        if (this.didInit()) {
            if (!this.adShown || this.scrolledUp) {
                this.loadBoostAd();
                // the ad is only created when it is enabled
                if (this.boostAd != null) {
                    this.boostAd.refreshAD();
                }
            }

            // While scrolled up the wave stays hidden, matching the state onScroll left it in.
            if (!this.scrolledUp) {
                this.waveView.onVisibleChanged(View.VISIBLE);
            }

            this.updateBatteryView();
            this.updateTemperatureView();
            // Restarts the same task with no delay, so memory and temperature refresh as soon as
            // the page shows.
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 2000L, this.updateTask);
        }
    }

    /**
     * Mirrors becomeVisible: stops battery stats, hides the wave and removes the periodic task, so
     * no updateData runs while the page is hidden.
     */
    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
        if (this.didInit()) {
            this.waveView.onVisibleChanged(View.GONE);
            TaskScheduler.removeScheduledTask(this.updateTask);
        }
    }

    /**
     * Refreshes the cleanable list in the background and redraws every section. When the stored
     * boost_show_main_anim flag is set, it first forces the card to 100 percent red and resets the
     * animation flags so showAllAnim plays from 100 down to the real value.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (this.didInit()) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ConfigItem> canCleans = MemoryCleaner.getInstance().getCanCleanList(true, true);
                    // The list is swapped under its own lock, the same lock startBoostActivity
                    // holds while cloning it, so a click never copies a half-filled list.
                    synchronized (BoostMainPage.this.canCleanList) {
                        BoostMainPage.this.canCleanList.clear();
                        BoostMainPage.this.canCleanList.addAll(canCleans);
                    }
                }
            });
            if (this.didInit()) {
                // The flag is cleared inside showAllAnim after the replay starts, so the forced
                // 100 percent start happens once per set of the flag.
                if (SettingsStore.getBoolean("boost_show_main_anim", false)) {
                    this.displayPercent.set(100);
                    this.waveView.setProgress(this.displayPercent.get());
                    this.waveView.setmAboveWaveColor(ResourceUtil.getColor(R.color.color_FFE54646));
                    this.waveView.setmBlowWaveColor(ResourceUtil.getColor(R.color.color_FF4C323B));
                    this.findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
                    // Clearing both flags lets the showAllAnim call below run again and keeps
                    // updateBoostView from overwriting the 100 until the animation starts.
                    this.animStarted.set(false);
                    this.percentShown.set(false);
                    this.findViewById(TextView.class, R.id.tv_memory_percent).setText(this.formatPercent(this.displayPercent.get()));
                }

                this.updateBatteryView();
                this.updateTemperatureView();
                this.refreshPlaceholder();
                this.updateBatteryRank();
                // Example: displayPercent 100 and boostPercent 45 make the text and wave fall from
                // 100 to 45 over one second.
                this.showAllAnim();
            }
        }
    }

    /**
     * Stops the periodic task and unregisters the receiver; the field is cleared so a second
     * onDestroy skips the unregister.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(this.updateTask);
        if (this.networkReceiver != null) {
            this.activityRef.get().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }

    }

    /**
     * Each launch builds its intent now and starts the activity after a short delay on the UI
     * thread, so any list passed along is the snapshot taken at click time.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_cpu_cooler:
                this.startCoolerActivity();
                break;
            case R.id.view_wave:
            case R.id.tv_memory_desc:
                this.startBoostActivity();
                break;
            case R.id.layout_battery_save:
                // Holds the list lock while cloning, because getBatteryCleanCount may be refilling
                // it on a background task.
                synchronized (this.batterySaveList) {
                    final Intent intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), BatterySaveActivity.class);
                    intent.putExtra("parent_type", "省电页面-首页按钮");
                    // A clone, so later refills of batterySaveList do not change what the started
                    // activity receives.
                    intent.putExtra("app_list", (ArrayList) this.batterySaveList.clone());
                    // Battery save waits 150 ms; the other launches on this card wait 200 ms.
                    TaskScheduler.scheduleTaskOnUiThread(150L, new Runnable() {
                        @Override
                        public void run() {
                            BoostMainPage.this.activityRef.get().startActivity(intent);
                        }
                    });
                    break;
                }
            case R.id.layout_network_security:
                this.openNetworkStatus();
                break;
            case R.id.layout_boost_card_battery_usage_rank:
                // Opens the battery ranking with its own parent_type label after 200 ms.
                final Intent intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), BatteryRankActivity.class);
                intent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        BoostMainPage.this.activityRef.get().startActivity(intent);
                    }
                });
                break;
            case R.id.layout_draining_battery:
                // Opens the real-time drain screen after 200 ms; this is the last case before
                // default.
                final Intent batteryIntent = IntentFactory.createActivityStartIntent(this.activityRef.get(), BatteryInstantActivity.class);
                batteryIntent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        BoostMainPage.this.activityRef.get().startActivity(batteryIntent);
                    }
                });
            default:
        }
    }

    /**
     * Without a connection it shows a long toast and starts nothing; otherwise it passes the
     * network name on screen and a back_to_main flag to the status screen.
     */
    private void openNetworkStatus() {
        if (!NetworkUtil.isConnected(this.activityRef.get())) {
            ToastUtil.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
        } else {
            final Intent intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), NetworkStatusActivity.class);
            // Sends the label text as displayed, which the NetworkItem handler may have set to a
            // scanning or failure message rather than a network name.
            intent.putExtra("network_currnet_status", this.networkNameView.getText());
            intent.putExtra("parent_type", "实时网速-从主页卡片进入");
            intent.putExtra("back_to_main", true);
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    BoostMainPage.this.activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Reads total and used memory, the promotion ceiling and the device temperature into the
     * atomic fields, then posts both view updates to the UI thread. BoostUpdateTask calls it every
     * two seconds while the page is visible.
     */
    public void updateData() {
        this.totalMemory.set(MemoryUtil.total());
        long available = MemoryUtil.available();
        // Used memory is total minus available; for example, 4 GB total with 1 GB available stores
        // 3 GB used.
        this.usedMemory.set(this.totalMemory.get() - available);
        this.promotionPercent.set(SettingsStore.getKeepBoostPromotion());
        int originalTemp = BatteryUtils.getDeviceTemperature(this.activityRef.get());
        int promotionTemp = SettingsStore.getKeepTemperature();
        int temp = originalTemp;
        // A stored ceiling of 0 means none, so the raw reading is kept. Otherwise the lower value
        // gets 0, 1 or 2 added: a reading of 48 with a ceiling of 38 gives 38 to 40.
        if (promotionTemp != 0) {
            temp = Math.min(originalTemp, promotionTemp) + (int) (Math.random() * 3.0D);
        }

        this.temperature.set(temp);
        // Views may only be touched on the UI thread, so both updates go through runOnUiThread.
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BoostMainPage.this.updateBoostView();
                BoostMainPage.this.updateTemperatureView();
            }
        });
    }

    /**
     * Turns used and total memory into a percent, sets the wave level and colors, and sets the
     * button text. A boost in the last 30 minutes (1800000 ms) forces green colors and the optimal
     * label whatever the percent.
     */
    public void updateBoostView() {
        // A never-stored time reads as 0, so the elapsed time is huge and this mode is off.
        boolean fixOptimalMode = System.currentTimeMillis() - SettingsStore.getLong("last_boost_time", 0L) < 1800000L;
        if (this.totalMemory.get() != 0L) {
            // Multiplying before dividing keeps precision in long arithmetic: 3 GB used of 4 GB
            // gives 75.
            this.boostPercent.set((int) (this.usedMemory.get() * 100L / this.totalMemory.get()));
            if (this.promotionPercent.get() != 0) {
                // A ceiling caps the percent and adds 0 or 1: 75 with a ceiling of 40 shows 40 or
                // 41.
                this.boostPercent.set(Math.min(this.boostPercent.get(), this.promotionPercent.get()) + (int) (Math.random() * 2.0D));
            }

            this.waveView.setProgress(this.boostPercent.get());
            // Example: 72 percent with the last boost 40 minutes ago is red; the same percent 10
            // minutes after a boost is green.
            if (this.boostPercent.get() >= ALERT_PERCENT && !fixOptimalMode) {
                this.waveView.setmAboveWaveColor(ResourceUtil.getColor(R.color.color_FFE54646));
                this.waveView.setmBlowWaveColor(ResourceUtil.getColor(R.color.color_FF4C323B));
                this.findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            } else {
                this.waveView.setmAboveWaveColor(ResourceUtil.getColor(R.color.color_FF17E269));
                this.waveView.setmBlowWaveColor(ResourceUtil.getColor(R.color.color_3217E269));
                this.findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            }

            // The first call starts the count-up animation and sets percentShown; later calls
            // return at once because animStarted is already set.
            this.showAllAnim();
            // Once percentShown is set, each tick writes the percent directly and records it in
            // displayPercent as the start of any later animation.
            if (this.percentShown.get()) {
                this.findViewById(TextView.class, R.id.tv_memory_percent).setText(this.formatPercent(this.boostPercent.get()));
            }

            if (this.percentShown.get()) {
                this.displayPercent.set(this.boostPercent.get());
            }
        }

        // The label and its stub copy get the same text so both states of the scrolling card
        // match.
        this.findViewById(TextView.class, R.id.tv_memory_desc).setText(fixOptimalMode ? ResourceUtil.getString(R.string.optimal) : ResourceUtil.getString(R.string.boost_do_boost));
        this.findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(fixOptimalMode ? ResourceUtil.getString(R.string.optimal) : ResourceUtil.getString(R.string.boost_do_boost));
    }

    /**
     * Fetches the per-app speed list in the background, then sums and shows the totals on the UI
     * thread. It is only called from init; AppGroup events update the speeds afterwards.
     */
    private void updateNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Runs on the background task because reading the list may be slow; only the
                // summing and text updates need the UI thread.
                final ArrayList<SelectableItem> list = NetworkDataManager.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both totals restart from zero on every call. Each item's downSpeed adds
                        // to the down total and its upSpeed to the up total. This runs on the UI
                        // thread, like the AppGroup handler that also writes these fields.
                        BoostMainPage.this.downSpeed = BoostMainPage.this.upSpeed = 0L;

                        for (SelectableItem item : list) {
                            BoostMainPage.this.downSpeed += item.downSpeed;
                            BoostMainPage.this.upSpeed += item.upSpeed;
                        }

                        // The leading space separates the value from the arrow icon beside it; the
                        // color resource is handed to the formatter with the speed.
                        BoostMainPage.this.downSpeedView.setText(" " + SpeedFormatUtils.speedToStringForColor(BoostMainPage.this.downSpeed, R.color.color_7A00C858));
                        BoostMainPage.this.upSpeedView.setText(" " + SpeedFormatUtils.speedToStringForColor(BoostMainPage.this.upSpeed, R.color.color_7A00C858));
                    }
                });
            }
        });
    }

    /**
     * Starts the percent and wave animations from displayPercent to boostPercent once per reset of
     * animStarted. When boost_show_main_anim is set, it also clears that flag and plays the
     * three-second button and wave color transitions.
     */
    public void showAllAnim() {
        if (!this.animStarted.get()) {
            this.animStarted.set(true);
            this.percentShown.set(true);
            this.animatePercentText(this.displayPercent.get(), this.boostPercent.get());
            this.animateProgress(this.displayPercent.get(), this.boostPercent.get());
            // Clearing the flag before the effects start keeps the next resume from forcing 100
            // percent again.
            if (SettingsStore.getBoolean("boost_show_main_anim", false)) {
                SettingsStore.setBoolean("boost_show_main_anim", false);
                this.animateButtonBackground();
                this.startColorAnimation();
            }

        }
    }

    /**
     * Shows the temperature in two labels, fixes the small label's width and colors the normal
     * layout red above 60 degrees or yellow otherwise. A cooler run in the last 30 minutes shows
     * the best layout instead.
     */
    public void updateTemperatureView() {
        this.findViewById(TextView.class, R.id.tv_cpu_temp).setText(NumberFormatUtil.formatLocaleInteger(this.temperature.get()));
        this.findViewById(TextView.class, R.id.tv_cpu_temp_des).setText(NumberFormatUtil.formatLocaleInteger(this.temperature.get()) + "℃");
        TextView tempDescView = this.findViewById(TextView.class, R.id.tv_cpu_temp_des);
        // The width is captured only after layout has made the label wider than 24 dp, so a
        // zero-width label before layout is never stored.
        if (this.tempDescWidth == 0 && tempDescView.getWidth() > DensityUtil.dp2Px(24)) {
            tempDescView.measure(tempDescView.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            this.tempDescWidth = tempDescView.getWidth();
        }

        // Once captured, the width is reapplied on every update so the label keeps one width as
        // the digits change.
        if (this.tempDescWidth != 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.cpuTempDesc.getLayoutParams();
            layoutParams.width = this.tempDescWidth;
            this.cpuTempDesc.setLayoutParams(layoutParams);
        }

        this.temperatureProgress.setProgress(this.temperature.get());
        this.temperatureBestProgress.setProgress(this.temperature.get());
        // A never-stored cooler time reads as 0, which always counts as more than 30 minutes, so
        // the normal layout shows.
        if (System.currentTimeMillis() - SettingsStore.getLong("last_cooler_time", 0L) > 1800000L) {
            this.contentView.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.VISIBLE);
            // Exactly 60 stays yellow; 61 turns the number, icons and description red.
            if (this.temperature.get() > 60) {
                this.findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
                this.findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_red);
                this.findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_red_dot);
                this.findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
            } else {
                this.findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtil.getColor(R.color.color_E0FFB446));
                this.findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_yellow);
                this.findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_yellow_dot);
                this.findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtil.getColor(R.color.color_E0FFB446));
            }
        } else {
            this.contentView.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.GONE);
        }

    }

    private void refreshPlaceholder() {
    }

    /**
     * With no battery save in the last 30 minutes it shows the normal layout and fills the app
     * count from a background task; otherwise it shows the best layout and leaves the count as it
     * was.
     */
    private void updateBatteryView() {
        if (System.currentTimeMillis() - SettingsStore.getLong("last_battery_save", 0L) > 1800000L) {
            this.contentView.findViewById(R.id.layout_boost_battery_best).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.VISIBLE);
            // getBatteryCleanCount may read the clean list, so it runs off the UI thread and only
            // the text update is posted back.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final String batteryCount = BoostMainPage.this.getBatteryCleanCount();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BoostMainPage.this.findViewById(TextView.class, R.id.tv_app_num).setText(batteryCount);
                        }
                    });
                }
            });
        } else {
            this.contentView.findViewById(R.id.layout_boost_battery_best).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.GONE);
        }

    }

    /**
     * Returns the app count as a localized string. With no pending cleans and no save in the last
     * 30 minutes it reloads batterySaveList and counts it; with pending cleans it counts those;
     * otherwise it returns 0.
     */
    private String getBatteryCleanCount() {
        int count = 0;
        // Refilling here also changes what the battery-save click sends, since onClick clones this
        // same list.
        if (CleanListManager.pendingCleanSet.size() == 0 && System.currentTimeMillis() - SettingsStore.getLong("last_battery_save", 0L) > 1800000L) {
            List<ConfigItem> canCleans = CleanListManager.getInstance().getCleanList();
            synchronized (this.batterySaveList) {
                this.batterySaveList.clear();
                this.batterySaveList.addAll(canCleans);
            }

            count = this.batterySaveList.size();
        } else if (CleanListManager.pendingCleanSet.size() != 0) {
            count = CleanListManager.pendingCleanSet.size();
        }

        // Both branches format the count; count is never negative, so 0 is shown exactly when
        // nothing was counted.
        return count > 0 ? NumberFormatUtil.formatLocaleInteger(count) : NumberFormatUtil.formatLocaleInteger(0);
    }

    /**
     * Both branches start the boost result screen with a copy of canCleanList after 200 ms. Only
     * when the last boost is more than 30 minutes old does it also clear the cached process map,
     * and only if a boost was recorded over an hour ago.
     */
    public void startBoostActivity() {
        long lastBoostTime = SettingsStore.getLong("last_boost_time", 0L);
        long elapsed = System.currentTimeMillis() - lastBoostTime;
        Intent intent;
        // At 30 minutes or less the else branch runs, which builds the same intent but never
        // touches the cache.
        if (elapsed > 1800000L) {
            intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (this.canCleanList) {
                // Cloned under the lock so a concurrent refill from pageOnResume cannot change the
                // copy sent with the intent.
                intent.putExtra("intent_data", (ArrayList) this.canCleanList.clone());
            }

            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    BoostMainPage.this.activityRef.get().startActivity(intent);
                }
            });
            // Example: a boost 90 minutes ago clears the cache, 45 minutes ago keeps it, and no
            // recorded boost (time 0) keeps it too.
            if (lastBoostTime != 0L && elapsed > 3600000L) {
                SettingsStore.cachedProcessMap.clear();
            }
        } else {
            intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (this.canCleanList) {
                intent.putExtra("intent_data", (ArrayList) this.canCleanList.clone());
            }

            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    BoostMainPage.this.activityRef.get().startActivity(intent);
                }
            });
        }

    }

    /**
     * Same shape as startBoostActivity: starts the cooler screen with the current temperature
     * after 200 ms, and clears the selected process map when the last cooler run was recorded more
     * than an hour ago.
     */
    public void startCoolerActivity() {
        long lastCoolerTime = SettingsStore.getLong("last_cooler_time", 0L);
        long elapsed = System.currentTimeMillis() - lastCoolerTime;
        Intent intent;
        if (elapsed > 1800000L) {
            intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            // Sends the AtomicInteger itself, which goes as a Serializable extra, not a plain int.
            intent.putExtra("org_temperature", this.temperature);
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    BoostMainPage.this.activityRef.get().startActivity(intent);
                }
            });
            // Example: a cooler run 2 hours ago clears the map; one never recorded (time 0) does
            // not.
            if (lastCoolerTime != 0L && elapsed > 3600000L) {
                SettingsStore.selectedProcessMap.clear();
            }
        } else {
            intent = IntentFactory.createActivityStartIntent(this.activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", this.temperature);
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    BoostMainPage.this.activityRef.get().startActivity(intent);
                }
            });
        }

    }

    /**
     * Blends the upper wave color from red to green over three seconds; the lower wave color stays
     * as it was last set.
     */
    private void startColorAnimation() {
        int redColor = ResourceUtil.getColor(R.color.color_FFE54646);
        int greenColor = ResourceUtil.getColor(R.color.color_FF17E269);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), redColor, greenColor);
        colorAnimation.setDuration(3000L);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                BoostMainPage.this.waveView.setmAboveWaveColor(((Integer) animator.getAnimatedValue()).intValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Moves the wave level from start to end over one second, truncating each frame's value to an
     * int.
     */
    private void animateProgress(int start, int end) {
        // FloatEvaluator accepts the Integer endpoints as Numbers and returns Float values, hence
        // the Float cast in the listener.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), new Object[]{start, end});
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float) animation.getAnimatedValue()).floatValue();
                BoostMainPage.this.waveView.setProgress((int) value);
            }
        });
        valueAnimator.start();
    }

    /**
     * Counts the percent text from start to end over one second, formatting each integer frame
     * with formatPercent.
     */
    private void animatePercentText(int start, int end) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{start, end});
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = ((Integer) animation.getAnimatedValue()).intValue();
                BoostMainPage.this.findViewById(TextView.class, R.id.tv_memory_percent).setText(BoostMainPage.this.formatPercent(value));
            }
        });
        valueAnimator.start();
    }

    /**
     * Swaps the button background for a transition drawable and runs it over three seconds, ending
     * the forced red look set by pageOnResume.
     */
    private void animateButtonBackground() {
        TransitionDrawable td = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.boost_btn_bg_transition);
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundDrawable(td);
        } else {
            this.findViewById(TextView.class, R.id.tv_memory_desc).setBackground(td);
        }

        td.startTransition(3000);
    }

    /**
     * Inserts the locale-formatted number into the format_percent string, so 45 is shown with the
     * locale's digits and the resource's percent layout.
     */
    private String formatPercent(int percent) {
        return String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(percent));
    }

    /**
     * True within 30 minutes of the last battery save, at exactly 30 minutes included; with no
     * save recorded the time reads 0 and this is false. updateBatteryView shows the best layout in
     * the same cases.
     */
    public static boolean isOptimalForBatterySave() {
        return System.currentTimeMillis() - SettingsStore.getLong("last_battery_save", 0L) <= 1800000L;
    }

    /**
     * Same rule as isOptimalForBatterySave, using the cooler time that updateTemperatureView also
     * checks.
     */
    public static boolean isOptimalForCpuCooler() {
        return System.currentTimeMillis() - SettingsStore.getLong("last_cooler_time", 0L) <= 1800000L;
    }

    /**
     * Applies each battery level event to both bars; events that arrive before init are ignored
     * because the bars do not exist yet.
     */
    public void onEventMainThread(BatteryInfo batteryInfo) {
        int percentage = batteryInfo.batteryPercent();
        if (this.didInit()) {
            this.batteryProgress.setProgress(percentage);
            this.batteryBestProgress.setProgress(percentage);
        }

    }

    public void onEventMainThread(AppGroup group) {
        // Event updates are applied only while the page is visible and scrolled up. The group's
        // totalDownSpeed becomes the down speed and totalUpSpeed the up speed.
        if (this.didInit() && this.visible && this.scrolledUp) {
            AppLog.d("Speedxx", "OnNetworkSpeedDataUpdated: " + group.totalUpSpeed + " " + group.totalDownSpeed);
            // ArrayList.clone makes a shallow copy, so later changes to group.apps do not change
            // this list, but the items are shared.
            this.networkSpeedList = (ArrayList) group.apps.clone();
            this.downSpeed = group.totalDownSpeed;
            this.upSpeed = group.totalUpSpeed;
            this.downSpeedView.setText(" " + SpeedFormatUtils.speedToStringForColor(this.downSpeed, R.color.color_7A00C858));
            this.upSpeedView.setText(" " + SpeedFormatUtils.speedToStringForColor(this.upSpeed, R.color.color_7A00C858));
        }

    }

    /**
     * Sets the network name label from the item's connect state string. A connected wifi shows its
     * title, other connected types show a type name, and a connected item whose info reports no
     * connection shows the failure text. Any unlisted state leaves the label unchanged.
     */
    public void onEventMainThread(NetworkItem networkItem) {
        if (this.didInit()) {
            switch (networkItem.getNetworkConnectType()) {
                case "scaning":
                    this.networkNameView.setText(ResourceUtil.getString(R.string.scanning));
                    break;
                case "connected":
                    if (!networkItem.getInfo().isConnected()) {
                        this.networkNameView.setText(ResourceUtil.getString(R.string.connect_fail_network));
                    } else if (networkItem.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        this.networkNameView.setText(networkItem.getTitle());
                    } else {
                        this.networkNameView.setText(NetworkUtil.getNetWorkTypeName(this.activityRef.get(), networkItem.getNetworkType()));
                    }
                    break;
                case "connecting":
                    this.networkNameView.setText(ResourceUtil.getString(R.string.connect_network));
                    break;
                // This is the literal state string "default"; the switch's own default case below
                // ignores all other strings. Unknown type numbers here show the disconnected text.
                case "default":
                    if (NetworkTypeNames.names.containsKey(networkItem.getNetworkType())) {
                        this.networkNameView.setText(NetworkTypeNames.names.get(networkItem.getNetworkType()));
                    } else {
                        this.networkNameView.setText(R.string.network_disconnect);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Updates the real-time drain section only while the page is visible and scrolled up. It first
     * expires a stored fast-draining package older than 30 minutes, then sets the title and the
     * power and drain figures from the result.
     */
    public void onEventMainThread(ResultHolder resultHolder) {
        if (this.didInit() && this.visible && this.scrolledUp) {
            // A time of 0 also passes this check, so with nothing stored the two keys are simply
            // rewritten to their empty values.
            if (System.currentTimeMillis() - SettingsStore.getLong("last_drain_fast_time", 0L) >= 1800000L) {
                SettingsStore.setString("draining_fast_package_name", "");
                SettingsStore.setLong("last_drain_fast_time", 0L);
            }

            // An empty name gives the plain title; any stored name gives the warning title, always
            // with a count of 1.
            String drainPkn = SettingsStore.getString("draining_fast_package_name", "");
            this.scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title).setText(StringUtils.isEmpty(drainPkn) ? ResourceUtil.getString(R.string.page_battery_instant)
                    : Html.fromHtml(String.format(ResourceUtil.getString(R.string.battery_harmful_app_tips), NumberFormatUtil.formatLocaleInteger(1))));
            double power = resultHolder.result.totalPower;
            double drain = resultHolder.result.totalDrain;
            this.scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(BatteryFormatter.powerFormat(power));
            this.scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(BatteryFormatter.drainFormat(drain));
        }

    }

    /**
     * Copies the stats manager's app list and fills up to three rows in the order that list has,
     * hiding rows with no data. An empty list shows the no-data tip and hides the view-more link
     * and all rows.
     */
    private void updateBatteryRank() {
        ArrayList list = new ArrayList();
        list.addAll(BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData().appStats);
        // stat.percent is multiplied by 100 for the circle bar, so 0.37 becomes 37, and the same
        // value goes to the text formatter with 0 as its second argument.
        if (list.size() > 0) {
            this.contentView.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.VISIBLE);
            AppBatteryStat stat = (AppBatteryStat) list.get(0);
            ((ImageView) this.contentView.findViewById(R.id.img_battery_rank_app_icon_0)).setImageDrawable(PackageUtils.getPackageIcon(stat.packageName));
            ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_name_0)).setText(PackageUtils.getNameByPackage(stat.packageName));
            ((CircleProgressBar) this.contentView.findViewById(R.id.view_battery_consume_circle_bar0)).setProgress((int) (stat.percent * 100.0D));
            ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_percent_0)).setText(BatteryFormatter.percentFormatPrecise(stat.percent, 0));
            // With two entries, row 1 is filled and row 2 hidden; with one, rows 1 and 2 are
            // hidden.
            if (list.size() > 1) {
                this.contentView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.VISIBLE);
                stat = (AppBatteryStat) list.get(1);
                ((ImageView) this.contentView.findViewById(R.id.img_battery_rank_app_icon_1)).setImageDrawable(PackageUtils.getPackageIcon(stat.packageName));
                ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_name_1)).setText(PackageUtils.getNameByPackage(stat.packageName));
                ((CircleProgressBar) this.contentView.findViewById(R.id.view_battery_consume_circle_bar1)).setProgress((int) (stat.percent * 100.0D));
                ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_percent_1)).setText(BatteryFormatter.percentFormatPrecise(stat.percent, 0));
                // Entries past the third are never shown here; the view-more link leads to the
                // full ranking.
                if (list.size() > 2) {
                    this.contentView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.VISIBLE);
                    stat = (AppBatteryStat) list.get(2);
                    ((ImageView) this.contentView.findViewById(R.id.img_battery_rank_app_icon_2)).setImageDrawable(PackageUtils.getPackageIcon(stat.packageName));
                    ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_name_2)).setText(PackageUtils.getNameByPackage(stat.packageName));
                    ((CircleProgressBar) this.contentView.findViewById(R.id.view_battery_consume_circle_bar2)).setProgress((int) (stat.percent * 100.0D));
                    ((TextView) this.contentView.findViewById(R.id.tv_battery_rank_app_percent_2)).setText(BatteryFormatter.percentFormatPrecise(stat.percent, 0));
                } else {
                    this.contentView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
                }
            } else {
                this.contentView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
                this.contentView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
            }
        } else {
            this.contentView.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.VISIBLE);
            this.contentView.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
            this.contentView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
        }

    }

    @Override
    public void onScroll(int scrollPosition, int tabAlignType, boolean fullyAligned) {
        // ALIGN_CARDS when fully aligned marks the card as scrolled up and hides the wave.
        // ALIGN_TOP clears the state and shows the wave again.
        if (MainPageScrollView.ALIGN_CARDS == tabAlignType && fullyAligned) {
            // The event is logged only on the change from not scrolled up to scrolled up, not on
            // each repeated aligned report.
            if (!this.scrolledUp) {
                Analytics.logEvent("加速主页上滑");
            }

            this.scrolledUp = true;
            this.waveView.onVisibleChanged(View.GONE);
        } else if (MainPageScrollView.ALIGN_TOP == tabAlignType && fullyAligned) {
            this.scrolledUp = false;
            this.waveView.onVisibleChanged(View.VISIBLE);
        }

    }

    /**
     * Supplies the ad layout and spacing for the boost card: 8 dp side margins around the ad view
     * and 24 dp side padding on its media view.
     */
    private class BoostAdConfig extends NativeAdConfig {
        public BoostAdConfig(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return DensityUtil.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return DensityUtil.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return DensityUtil.dp2Px(24);
        }

        /**
         * Records that an ad was shown, which stops becomeVisible from reloading it unless the
         * card is scrolled up.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            BoostMainPage.this.adShown = true;
        }
    }

    /**
     * Scheduled every 2000 ms by init and becomeVisible and removed by becomeInVisible and
     * onDestroy; each run is one updateData pass.
     */
    public class BoostUpdateTask implements Runnable {
        public BoostUpdateTask() {
        }

        @Override
        public void run() {
            BoostMainPage.this.updateData();
        }
    }
}
