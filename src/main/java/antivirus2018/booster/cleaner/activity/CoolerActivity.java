/*
 * Drives the CPU cooler screen. onCreate shows the starting temperature, then either jumps to the
 * result with 0 or builds the heating-app list on a worker thread and hands it to MemoryCleaner on
 * the UI thread. onClean shows each stopped app as it goes. onCleanFinish turns the count of
 * stopped apps and their CPU share into a temperature drop, saves it with the run time, and opens
 * the result through openResult.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.BatteryUtils;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.manager.MemoryCleaner;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.FlagCount;
import antivirus2018.booster.cleaner.model.pojo.AppItem;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.FeatureFillView;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * CPU cooler: stops the apps now using the CPU, one by one on screen, then opens
 * CoolerResultActivity with the degrees dropped in "intent_data" (0 shows "optimal"). A cooler
 * run within the last 30 minutes goes straight to the result.
 */
public class CoolerActivity extends BaseActivity implements MemoryCleaner.CleanCallback {
    /**
     * Milliseconds between stopped apps.
     */
    private static final long COOL_INTERVAL = 300L;

    private int originalTemperature;
    private int stoppedCount;
    /**
     * Sum of cpuUsage over the apps findHeatingApps keeps; written on the worker thread, read in
     * onCleanFinish.
     */
    private int totalCpu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        setPageTitle(R.string.result_page_cooler);
        // The home page hands over its AtomicInteger; other callers send nothing.
        Object given = getIntent().getSerializableExtra("org_temperature");
        // Falls back to the device's current temperature when the extra is missing or is not a
        // Number.
        originalTemperature = given instanceof Number ? ((Number) given).intValue() : BatteryUtils.getDeviceTemperature(this);
        findViewById(TextView.class, R.id.tv_cooler_temperature).setText(NumberFormatUtil.formatLocaleInteger(originalTemperature) + "\u2103");
        // Posted with true now and with false from onCleanFinish, for the id in EXTRA_FEATURE_ID
        // or 0.
        EventBus.getDefault().post(new FlagCount(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        // 1800000 ms is 30 minutes.
        if (System.currentTimeMillis() - SettingsStore.getLong(SettingsStore.LAST_COOLER_TIME, 0L) < 1800000L) {
            openResult(0);
            return;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ConfigItem> heating = findHeatingApps();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped on a finishing page, so no cleaning starts for a closed screen.
                        if (!isFinishing()) {
                            findViewById(TextView.class, R.id.tv_cooler_app_count).setText(NumberFormatUtil.formatLocaleInteger(heating.size()));
                            MemoryCleaner.getInstance().doMemoryClean(CoolerActivity.this, heating, COOL_INTERVAL);
                        }
                    }
                });
            }
        });
    }

    /** Apps by CPU use that the boost may stop (running user apps less its white lists), less "top" and this app. */
    private ArrayList<ConfigItem> findHeatingApps() {
        List<AppItem> items = ProcessUtils.getRealTimeCpuUsageList(15, true);
        HashSet<String> cleanable = new HashSet<String>();
        for (ConfigItem app : MemoryCleaner.getInstance().getCanCleanList(true, true)) {
            cleanable.add(app.name);
        }
        HashSet<String> seen = new HashSet<String>();
        ArrayList<ConfigItem> result = new ArrayList<ConfigItem>();
        for (AppItem item : items) {
            // ProcessUtils puts the process name in processName and the CPU percent in cpuUsage.
            String name = item.processName.split(":")[0];
            // Skips idle processes, apps the boost may not stop, "top", this app, and further
            // processes of an app already added, so each app appears once with its first process's
            // CPU.
            if (item.cpuUsage <= 0 || !cleanable.contains(name) || name.equals("top")
                    || name.equals(getPackageName()) || !seen.add(name)) {
                continue;
            }
            ConfigItem config = new ConfigItem();
            config.name = name;
            config.value = item.cpuUsage;
            result.add(config);
            totalCpu += item.cpuUsage;
        }
        return result;
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String pkg, long time) {
        if (isFinishing()) {
            return;
        }
        stoppedCount++;
        findViewById(ImageView.class, R.id.iv_cooler_app_icon).setImageDrawable(PackageUtils.getPackageIcon(pkg));
        findViewById(TextView.class, R.id.tv_cooler_app_name).setText(PackageUtils.getNameByPackage(pkg));
    }

    @Override
    public void onCleanFinish() {
        if (isFinishing()) {
            return;
        }
        // One degree per stopped app plus one per 20% of CPU they used, at most 10.
        int dropped = Math.min(10, stoppedCount + totalCpu / 20);
        SettingsStore.setLong(SettingsStore.LAST_COOLER_TIME, System.currentTimeMillis());
        // A zero drop leaves the kept temperature unchanged.
        if (dropped > 0) {
            SettingsStore.setKeepTemperature(originalTemperature - dropped);
        }
        EventBus.getDefault().post(new FlagCount(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        openResult(dropped);
    }

    private void openResult(long dropped) {
        Intent intent = IntentFactory.createActivityStartIntent(this, CoolerResultActivity.class);
        // dropped travels as a long extra, since openResult takes a long.
        intent.putExtra("intent_data", dropped);
        // Forwards where this page was opened from and whether back should return to the home
        // screen.
        intent.putExtra("parent_type", getIntent().getStringExtra("parent_type"));
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        // Finishing here keeps the cooler page out of the back stack behind the result.
        finish();
    }
}
