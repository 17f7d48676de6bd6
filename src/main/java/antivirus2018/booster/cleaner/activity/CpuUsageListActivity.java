/*
 * Shows a live table of running processes with each one's CPU share, pid and memory, refreshed
 * every four seconds. The scheduled CpuUsageRefreshTask fetches a process list and hands it to
 * notifyChange, which filters, fills in, sorts and totals the rows, then posts a UI-thread step
 * that swaps them into the items list shared with CpuUsageAdapter. sortType and highUsePackage
 * come from SettingsStore and are read by the comparator, the row filter and the adapter's warning
 * tag. A native ad is loaded once in initData, and onDestroy unschedules the refresh task.
 */
package antivirus2018.booster.cleaner.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.MemoryUtils;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.packages.PackageLists;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.pojo.AppItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends BaseActivity {

    /**
     * Handed to CpuUsageAdapter by reference in initViews, so its contents are only replaced,
     * never the list object itself, and that happens only inside the UI-thread runnable posted by
     * notifyChange.
     */
    private ArrayList<AppItem> items = new ArrayList<AppItem>();
    private ListView listView;
    private CpuUsageAdapter adapter;
    private CpuUsageRefreshTask refreshTask;
    /**
     * 1 orders rows by ascending pid, 2 by descending memory size, and any other value keeps the
     * order the process list arrived in.
     */
    private int sortType = SettingsStore.getInt("cpu_sort_type", 0);
    private CpuUsageComparator comparator = new CpuUsageComparator();
    /**
     * Empty means no flagged package. A flagged package is left out of the normal rows and added
     * back at the top with a computed usage.
     */
    private String highUsePackage = "";
    private AdController adController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_cpu_info);
        initViews();
        setupListeners();
        // Runs after initViews because the refresh task is scheduled with zero delay and its
        // update uses adapter, listView and the header views.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a sort choice or flagged package saved while this page was
        // in the background applies from the next refresh.
        sortType = SettingsStore.getInt("cpu_sort_type", 0);
        highUsePackage = SettingsStore.getString("cpu_high_use_package_name", "");
        if (!StringUtils.isEmpty(highUsePackage)) {
            // A stopped flagged package is dropped for this session only; the stored setting is
            // left as it is here.
            if (PackageUtils.isPackageStopped(highUsePackage)) {
                highUsePackage = "";
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic refresh so no further updates are posted for a destroyed activity.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    @Override
    public void onBackPressed() {
        onFinish(null);
    }

    private void initData() {
        refreshTask = new CpuUsageRefreshTask();
        // The first run starts at once, then it repeats every 4000 ms.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 4000, refreshTask);
        adController = new AdController(new CpuAdView(getWindow().getDecorView(),
                "", "<CPU_LIST_AD_UNIT_ID>", 0, "", true));
        // 5 * 60 * 1000 = 300000 ms, a five-minute ad refresh.
        adController.setRefreshInterval(5 * 60 * 1000);
        adController.setRefreshWhenClicked(false);
        adController.refreshAD();
    }

    private void initViews() {
        findViewById(TextView.class, R.id.tv_title).setText(getResources().getString(R.string.page_real_time_cpu));
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        adapter = new CpuUsageAdapter(items);
        listView = findViewById(R.id.lv_cpu_usage_list);
        listView.setAdapter(adapter);
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tv_cpu_status, R.id.tvCpuStatusTitle, R.id.loading_view, R.id.tv_cpu_analysis_des});
        // The header reads zero percent until the first refresh replaces it with the real total.
        String cpuStatus = String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_cpu_status).setText(cpuStatus);
    }

    private void setupListeners() {
        findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentFactory.createActivityStartIntent(CpuUsageListActivity.this, CpuMenuActivity.class));
            }
        });
    }

    public void onFinish(final View view) {
        // Opens the back destination only when MainActivity is not active and shouldBackToMain
        // allows it; the page finishes in every case.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
    }

    /**
     * Runs on the refresh task, not the UI thread. In each AppItem, processName holds
     * the package and label the display label. itemList is edited in place and then copied into
     * items on the UI thread.
     */
    public void notifyChange(ArrayList<AppItem> itemList) {
        List<String> decodedPackages = PackageLists.decodedEntries;
        int cpuUsage = 0;
        AppItem appItem;
        // Walks from the end so that removing an entry does not move the entries still to be
        // visited.
        for (int i = itemList.size() - 1; i >= 0; i--) {
            appItem = itemList.get(i);
            // Drops packages listed in PackageLists.decodedEntries, the process named "top", and
            // the flagged package, which is added back at the top further down.
            if (decodedPackages.contains(appItem.processName) || appItem.processName.equals("top")
                    || (!StringUtils.isEmpty(highUsePackage) && appItem.processName.equals(highUsePackage))) {
                itemList.remove(appItem);
                continue;
            }
            long size = MemoryUtils.getMemorySizebyPid(this, appItem.pid);
            // A process with a zero memory reading is left out of the list and of the CPU total.
            if (size == 0) {
                itemList.remove(appItem);
                continue;
            }
            appItem.memorySize = size;
            appItem.icon = PackageUtils.getPackageIcon(appItem.processName, false);
            appItem.label = PackageUtils.getNameByPackage(appItem.processName, appItem.processName);
            cpuUsage = cpuUsage + appItem.cpuUsage;
        }
        // The sort runs before any synthetic values are set, so the row that gets them is the
        // first row in the chosen order.
        Collections.sort(itemList, comparator);

        // When every remaining row reports zero, the first row gets 3 + (int)(7.0 * random), a
        // value from 3 to 9, and the total becomes that same value.
        if (cpuUsage == 0 && itemList.size() > 0) {
            int randomCpuPercent=3+(int)(7.0 * Math.random());
            cpuUsage = cpuUsage+randomCpuPercent;
            itemList.get(0).cpuUsage=randomCpuPercent;
        }

        boolean highUseFlag = false;
        // The flagged row is added only when at least one other row is left, since its usage is
        // derived from the first row.
        if (itemList.size() > 0 && !StringUtils.isEmpty(highUsePackage)) {
            int pid = ProcessUtils.getPid(highUsePackage);
            if (pid != -1) {
                appItem = new AppItem();
                appItem.processName = highUsePackage;
                appItem.pid = pid;
                appItem.memorySize = MemoryUtils.getMemorySizebyPid(this, appItem.pid);
                appItem.icon = PackageUtils.getPackageIcon(appItem.processName, false);
                appItem.label = PackageUtils.getNameByPackage(appItem.processName, appItem.processName);
                // Gets the first row's usage plus 2 to 4, since (int)(3.0 * random) is 0, 1 or 2;
                // for example, a first row at 5 gives 7 to 9.
                appItem.cpuUsage = itemList.get(0).cpuUsage+(int)(3.0 * Math.random())+2;
                // Inserted at index 0 after sorting, so it stays on top whatever sortType is.
                itemList.add(0, appItem);
                cpuUsage += appItem.cpuUsage;
                highUseFlag = true;
            } else {
                // A pid of -1 clears the stored flag so later sessions no longer look for the
                // package; the field keeps its value until the next onResume.
                SettingsStore.setString("cpu_high_use_package_name", "");
            }
        }

        // Final copies so the UI runnable reads the totals of this refresh.
        final int totalUsage = cpuUsage;
        final boolean highUseRowAdded = highUseFlag;
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                items.addAll(itemList);
                adapter.notifyDataSetChanged();
                String cpuStatus = String.format(ResourceUtil.getString(R.string.format_percent),NumberFormatUtil.formatLocaleInteger(totalUsage));
                findViewById(TextView.class, R.id.tv_cpu_status).setText(cpuStatus);
                long lastShowTime = SettingsStore.getLong("last_cpu_much_usage_time", 0);
                boolean highUseFlag = false;
                // The header turns red only when last_cpu_much_usage_time is under 30 minutes old
                // (1800000 ms) and this refresh added the flagged row.
                if (System.currentTimeMillis() - lastShowTime < 1000 * 60 * 30) {
                    if (highUseRowAdded) {
                        highUseFlag = true;
                    }
                }
                updateHeaderColor(highUseFlag);
                // Shown on the first refresh; later refreshes set the same states again.
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
        });

    }

    /**
     * Sets the same colour on both header views, red for high use and dark otherwise.
     */
    private void updateHeaderColor(boolean isHighUse) {
        if (isHighUse) {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtil.getColor(R.color.color_FFE54646));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtil.getColor(R.color.color_FFE54646));
        } else {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtil.getColor(R.color.color_FF072D3C));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtil.getColor(R.color.color_FF072D3C));
        }

    }

    class CpuUsageAdapter extends BaseAdapter {
        private ArrayList<AppItem> items = null;

        public CpuUsageAdapter(ArrayList<AppItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // The click listener is attached once per inflated row and reads the position from the
            // container's tag, which getView resets on every bind, so a recycled row opens the app
            // it currently shows.
            if (null == convertView) {
                convertView = LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_cpu_usage_list_item, null);
                FontManager.setFontTypeTransation(convertView, new int[]{R.id.tv_app_name, R.id.tv_cpu_warning_tag});
                ViewFinder.get(convertView, R.id.layout_LinContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores clicks that arrive while the activity is finishing.
                        if (isFinishing()) return;
                        AppItem item = ((AppItem) CpuUsageAdapter.this.getItem((Integer) v.getTag()));
                        // The boolean is true when there is no icon and the label is still the
                        // package name, which is the fallback passed to getNameByPackage in
                        // notifyChange.
                        IntentFactory.showAppDetailPage(CpuUsageListActivity.this, 3, item.processName,
                                (item.icon == null && item.label.equals(item.processName)), "App详情页-从实时cpu进入");
                    }
                });
            }
            AppItem appItem = (AppItem) getItem(i);
            ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(appItem.icon == null ? ResourceUtil.getDefaultIcon() : appItem.icon);
            ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(appItem.label);
            ((TextView) ViewFinder.get(convertView, R.id.tv_pid)).setText(String.format(ResourceUtil.getString(R.string.cpu_pid), NumberFormatUtil.formatLocaleInteger(appItem.pid)));
            String percent = String.format(ResourceUtil.getString(R.string.format_percent), (NumberFormatUtil.formatLocaleInteger(appItem.cpuUsage)));
            ((TextView) ViewFinder.get(convertView, R.id.tv_cpu_usage)).setText(String.format(ResourceUtil.getString(R.string.cpu_use), percent));
            ((TextView) ViewFinder.get(convertView, R.id.tv_memory_usage)).setText(String.format(ResourceUtil.getString(R.string.cpu_memory_use), NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), appItem.memorySize, true)));
            // The warning tag shows only on the flagged package's row and only within 30 minutes
            // of last_cpu_much_usage_time. Every other path hides it, because a recycled row may
            // still show it from an earlier bind.
            long lastShowTime = SettingsStore.getLong("last_cpu_much_usage_time", 0);
            if (System.currentTimeMillis() - lastShowTime < 1000 * 60 * 30) {
                if (!StringUtils.isEmpty(highUsePackage)) {
                    if (appItem.processName.equals(highUsePackage)) {
                        ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.VISIBLE);
                    } else {
                        ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.GONE);
                    }
                } else {
                    ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.GONE);
                }
            } else {
                ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.GONE);
            }
            ViewFinder.get(convertView, R.id.layout_LinContainer).setTag(i);
            return convertView;
        }
    }


    /**
     * Reads sortType at each comparison, so the value loaded in onResume takes effect on the next
     * sort.
     */
    class CpuUsageComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem o1, AppItem o2) {
            int result;
            switch (sortType) {
                case 1:
                    // Case 1 places the lower pid first. Case 2 places the larger memory size
                    // first.
                    result = o1.pid >= o2.pid ? 1 : -1;
                    break;
                case 2:
                    result = o1.memorySize >= o2.memorySize ? -1 : 1;
                    break;
                default:
                    // Returning 0 for every pair leaves the input order, because Collections.sort
                    // is stable.
                    result = 0;
            }
            return result;
        }
    }

    class CpuUsageRefreshTask implements Runnable {

        @Override
        public void run() {
            List<AppItem> list = ProcessUtils.getRealTimeCpuUsageList(15, true);
            // notifyChange takes and edits an ArrayList, so the returned list is cast to one.
            notifyChange((ArrayList<AppItem>) list);
        }
    }


    /**
     * Ad layout for this page: 16 dp side padding, an AdMob width reduced by 16 dp, clicks that do
     * nothing, and a refresh button that forces a reload.
     */
    private class CpuAdView extends NativeAdConfig{

        public CpuAdView(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The bottom separator appears only once an ad has actually been displayed.
            CpuUsageListActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - DensityUtil.dp2Px(16);
        }

        @Override
        public void onAdClicked(boolean clicked) {
        }

        @Override
        public void onRefreshClicked() {
            adController.forceRefreshAD(true);
        }
    }

}
