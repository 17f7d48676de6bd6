/*
 * Shows a detail page for one package in one of three modes, chosen by the detail_type extra: 1
 * for battery, 2 for network and 3 for CPU. onCreate reads the extras, builds the views and tags,
 * starts the ad and the live feeds, and registers with EventBus. Battery figures then arrive as
 * ResultHolder events and network speeds as AppGroup events, each ignored unless its mode is
 * active, while CPU mode polls cpuStatsTask on TaskScheduler. Each onResume re-reads the stopped
 * and installed state, and a stopped package has its stored high-use name for the active mode
 * cleared. onDestroy undoes the registration, the polling and the real-time battery stats.
 */
package antivirus2018.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.common.MemoryUtils;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.SpeedFormatUtils;
import antivirus2018.booster.cleaner.manager.BatteryInstantManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.AppGroup;
import antivirus2018.booster.cleaner.model.event.ResultHolder;
import antivirus2018.booster.cleaner.model.pojo.AppItem;
import antivirus2018.booster.cleaner.model.pojo.SelectableItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.avasto.antivirus.R;
import com.batterystats.model.AppBatteryStat;

import de.greenrobot.event.EventBus;

/**
 * App详情页
 */
public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * -1 when the extra is missing, which makes onCreate finish before any view is set up; 1, 2
     * and 3 select the modes, and any other value shows the battery title with all three sections
     * hidden.
     */
    private int detailType;

    /**
     * From the package_name extra; initViews calls equals on it, so it must be non-null whenever
     * detail_type is set.
     */
    private String packageName;
    /**
     * When true, the name shows the generic system string and tag2 never reads stopped.
     */
    private boolean isSystem;

    private AdController boostResultAdManager;

    /**
     * Filled only by AppGroup events while in network mode.
     */
    private TextView speedDownText;
    private TextView speedUpText;

    /**
     * Power and drain are written by ResultHolder events in battery mode; cpu and memory are
     * written by cpuStatsTask, or zeroed by refreshState once the package is stopped.
     */
    private TextView powerText;
    private TextView drainText;
    private TextView cpuText;
    private TextView memoryText;

    /**
     * tag1 shows normal or high use for the active mode, tag2 running or stopped, and tag3 a fixed
     * label per mode.
     */
    private TextView tag1Text;
    private TextView tag2Text;
    private TextView tag3Text;

    /**
     * Both are enabled or disabled in refreshState from the package's stopped and installed state.
     */
    private TextView stopButton;
    private TextView uninstallText;

    /**
     * Scheduled every 3000 ms, in CPU mode only. It reads the CPU percent and memory for
     * packageName and posts the text changes through TaskScheduler.runOnUiThread, so that the
     * views are written from there.
     */
    private Runnable cpuStatsTask = new Runnable() {
        @Override
        public void run() {

            // A live entry found by name supplies both cpuUsage and pid.
            AppItem item = ProcessUtils.getRealTimeCpuInfoForName(packageName);

            // With no live CPU entry but a running process, a placeholder item is built.
            // pid serves the memory lookup, and cpuUsage holds
            // (int)(Math.random() * 10), a percent from 0 to 9.
            if (null == item) {
                int pid = ProcessUtils.getPid(packageName);
                if (-1 == pid) {
                    // With no running process, the task returns and the views keep their last
                    // text.
                    return;
                }
                item = new AppItem();
                item.pid = pid;
                item.cpuUsage = (int) (Math.random() * 10);
            }

            // On both paths the CPU percent is read from cpuUsage and the pid from pid.
            final int cpu = item.cpuUsage;

            // Memory is looked up by pid on both paths; for the placeholder item the pid comes
            // from getPid.
            final long memory = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.pid);

            // cpu and memory are final locals so that the posted runnable can read them.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The percent is formatted twice: for example, 7 becomes a locale integer, is
                    // put into format_percent, and that result is put into cpu_use.
                    cpuText.setText(String.format(ResourceUtil.getString(R.string.cpu_use), String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(cpu))));
                    memoryText.setText(String.format(ResourceUtil.getString(R.string.cpu_memory_use), NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), memory, true)));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        detailType = getIntent().getIntExtra("detail_type", -1);
        packageName = getIntent().getStringExtra("package_name");
        isSystem = getIntent().getBooleanExtra("is_system", false);
        if (-1 == detailType) {
            finish();
        } else {
            initViews();
            setupAds();
            bindClickListeners();
            // Registration comes last, after the views exist, because both onEventMainThread
            // handlers write to the TextViews.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the system details or uninstall screen shows the
        // new stopped and installed state.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only CPU mode scheduled the task in setupAds.
        if (3 == detailType) {
            TaskScheduler.removeScheduledTask(cpuStatsTask);
        }
        // Pairs with startRealTimeStats in setupAds, which runs in every mode.
        BatteryInstantManager.getInstance().stopRealTimeStats(this);
    }

    private void initViews() {
        // Title: 2 is network, 3 is CPU, and any other value is battery.
        setPageTitle(2 == detailType ? R.string.app_detail_network : (3 == detailType ? R.string.app_detail_cpu : R.string.app_detail_battery));


        findViewById(ImageView.class, R.id.iv_app_icon).setImageDrawable(PackageUtils.getPackageIcon(packageName));
        findViewById(TextView.class, R.id.tv_app_name).setText(isSystem ? ResourceUtil.getString(R.string.system) : PackageUtils.getNameByPackage(packageName));

        // For types 1 to 3 exactly one section is visible; other values hide all three.
        findViewById(R.id.layout_battery).setVisibility(1 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_network).setVisibility(2 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_cpu).setVisibility(3 == detailType ? View.VISIBLE : View.GONE);

        speedDownText = findViewById(TextView.class, R.id.tv_speed_down);
        speedUpText = findViewById(TextView.class, R.id.tv_speed_up);
        powerText = findViewById(TextView.class, R.id.tv_power);
        drainText = findViewById(TextView.class, R.id.tv_drain);
        cpuText = findViewById(TextView.class, R.id.tv_cpu);
        memoryText = findViewById(TextView.class, R.id.tv_memory);

        tag1Text = findViewById(TextView.class, R.id.tv_tag1);
        tag2Text = findViewById(TextView.class, R.id.tv_tag2);
        tag3Text = findViewById(TextView.class, R.id.tv_tag3);

        stopButton = findViewById(TextView.class, R.id.tv_stop);
        uninstallText = findViewById(TextView.class, R.id.tv_uninstall);


        // In each mode, the package is flagged when it equals the name stored under that mode's
        // key; a flagged package gets a red high-use tag, any other a green normal tag.
        if (1 == detailType) {
            boolean isDrainingFast = packageName.equals(SettingsStore.getString("draining_fast_package_name", ""));

            tag1Text.setText(isDrainingFast ? R.string.tag_draining_fast : R.string.tag_normal);
            tag1Text.setBackgroundResource(isDrainingFast ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);

            tag3Text.setText(R.string.tag_background_drain);


        } else if (2 == detailType) {

            boolean isNetworkHighUse = packageName.equals(SettingsStore.getString("network_high_use_package_name", ""));

            tag1Text.setText(isNetworkHighUse ? R.string.tag_network_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isNetworkHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            tag3Text.setText(R.string.tag_background_network_use);

        } else if (3 == detailType) {
            boolean isCpuHighUse = packageName.equals(SettingsStore.getString("cpu_high_use_package_name", ""));

            tag1Text.setText(isCpuHighUse ? R.string.tag_cpu_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isCpuHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);

            tag3Text.setText(R.string.tag_background_cpu_use);

        }

        // The !isSystem guard makes system entries always read running.
        tag2Text.setText(PackageUtils.isPackageStopped(packageName) && !isSystem ? R.string.tag_stopped : R.string.tag_running);
    }

    /**
     * 进入详情页，立刻显示正确的状态
     */
    private void refreshState() {

        // Queried on each resume rather than cached, because the state may change while the user
        // is on the system screens.
        boolean isStopped = PackageUtils.isPackageStopped(packageName);

        // Once stopped, the stop button is disabled.
        stopButton.setEnabled(!isStopped);
        // A stopped package overrides the high-use tag set by initViews with normal and green.
        if (isStopped) {
            tag1Text.setText(R.string.tag_normal);
            tag1Text.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        }

        tag2Text.setText(isStopped && !isSystem ? R.string.tag_stopped : R.string.tag_running);

        uninstallText.setEnabled(PackageUtils.isAppInstalled(packageName));

        if (isStopped) {
            // Clearing the stored name also changes what BatteryInstantActivity reads for its
            // header and pinned row.
            clearHighUseTag();
            if (3 == detailType) {
                // Stops polling so that the next tick cannot overwrite the zeros written below; no
                // later resume restarts it.
                TaskScheduler.removeScheduledTask(cpuStatsTask);
                cpuText.setText(String.format(ResourceUtil.getString(R.string.cpu_use), String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0))));
                memoryText.setText(String.format(ResourceUtil.getString(R.string.cpu_memory_use), NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), 0, true)));
            }
        }
    }

    /**
     * 清除当前应用的高耗用记录
     */
    private void clearHighUseTag() {
        // Each case clears its key only when the stored name equals this package, so another app's
        // flag stays.
        switch (detailType) {
            case 1:
                if (packageName.equals(SettingsStore.getString("draining_fast_package_name", ""))) {
                    SettingsStore.setString("draining_fast_package_name", "");
                }
                break;
            case 2:
                if (packageName.equals(SettingsStore.getString("network_high_use_package_name", ""))) {
                    SettingsStore.setString("network_high_use_package_name", "");
                }
                break;
            case 3:
                if (packageName.equals(SettingsStore.getString("cpu_high_use_package_name", ""))) {
                    SettingsStore.setString("cpu_high_use_package_name", "");
                }
                break;
        }
    }


    /**
     * setup广告
     */
    private void setupAds() {
        // admobType is 2 and banner is false; BoostResultAdConfig chooses the layout and zeroes
        // the margins and media padding.
        boostResultAdManager = new AdController(new BoostResultAdConfig(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000001", 2, "", false));
        boostResultAdManager.refreshAD();

        if (3 == detailType) {
            // The first run comes with no delay, and later runs follow every 3000 ms.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 3000l, cpuStatsTask);
        }

        BatteryInstantManager.getInstance().startRealTimeStats(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_stop:
                // The package is read again from the intent and matches the field; the stopped
                // state is re-read by onResume on return.
                PackageUtils.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
                break;
            case R.id.tv_uninstall:
                PackageUtils.showUninstallActivity(getIntent().getStringExtra("package_name"));
                break;
        }
    }

    private void bindClickListeners() {
        // Both ids route to onClick in this activity.
        bindClicks(new int[]{R.id.tv_stop, R.id.tv_uninstall}, this);
    }

    /**
     * 耗电数据刷新
     */
    public void onEventMainThread(ResultHolder holder) {
        // Handlers named onEventMainThread are delivered by EventBus on the main thread; this one
        // acts only in battery mode.
        if (1 == detailType) {
            double power = 0;
            double drain = 0;
            boolean found = false;
            if (!PackageUtils.isPackageStopped(packageName)) {//app stop过了，不查找
                //有值就用实时的
                for (AppBatteryStat stat : holder.result.appStats) {
                    if (stat.packageName.equals(packageName)) {
                        power = stat.power;
                        drain = stat.drain;
                        found = true;
                        break;
                    }
                }
                //没值，判断是不是快速耗电的应用
                String pkg = SettingsStore.getString("draining_fast_package_name", "");

                // A flagged package that is missing from the live stats gets a random power from
                // 50 to 250 and a drain from 0 to 1; for example, Math.random() returning 0.5
                // gives a power of 150.
                if (packageName.equals(pkg) && !found) {
                    power = 50 + Math.random() * 200;
                    drain = Math.random();
                }
            }

            // For a stopped package, both values stay 0.
            powerText.setText(BatteryFormatter.powerFormat(power));
            drainText.setText(BatteryFormatter.drainFormat(drain));
        }
    }

    /**
     * 网速数据刷新
     */
    public void onEventMainThread(AppGroup group) {
        // Runs only in network mode, and the first matching entry wins.
        if (2 == detailType) {
            long speed = 0;
            long uploadSpeed = 0;
            for (SelectableItem item : group.apps) {
                // item.name holds the package, downSpeed the download speed and upSpeed the upload
                // speed. If there is no match, both speeds stay 0.
                if (item.name.equals(packageName)) {
                    speed = item.downSpeed;
                    uploadSpeed = item.upSpeed;
                    break;
                }
            }

            // Each speed is prefixed with a space and formatted with the ceiling variant.
            speedDownText.setText(" "+SpeedFormatUtils.speedToStringCeil(speed));
            speedUpText.setText(" "+SpeedFormatUtils.speedToStringCeil(uploadSpeed));
        }
    }

    /**
     * boost Result Native Ad
     */
    private class BoostResultAdConfig extends NativeAdConfig {


        /**
         * Native ad config for the detail page: it uses the big boost-result Facebook layout, with
         * zero margins and zero media padding instead of the 6 dp defaults.
         */
        public BoostResultAdConfig(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }
    }
}
