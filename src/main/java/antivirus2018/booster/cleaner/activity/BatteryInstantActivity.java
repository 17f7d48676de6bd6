/*
 * Shows a live list of per-app battery use, with totals and a header that turns red while a
 * draining-fast package name is stored. initData first clears that stored name once
 * last_drain_fast_time is at least 30 minutes old, takes the current RealTimeStatsData from
 * BatteryStatsManager, and starts an ad; initViews then binds the list and the totals. Real-time
 * stats run from onCreate to onDestroy. Each non-empty ResultHolder event replaces the data, pins
 * the remembered draining package at the top, and refreshes the list, the totals and the header.
 * Tapping a row opens the app detail page in battery mode for that package.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.manager.BatteryInstantManager;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ResultHolder;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.avasto.antivirus.R;
import com.batterystats.core.BatteryStatsManager;
import com.batterystats.model.AppBatteryStat;
import com.batterystats.model.RealTimeStatsData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 耗电实时页
 */
public class BatteryInstantActivity extends BaseActivity {

    /**
     * Holds the same list object as statsData.appStats, so the pinning in onEventMainThread
     * reorders that list in place.
     */
    private ArrayList<AppBatteryStat> itemList = new ArrayList<>();
    /**
     * Holds a reference to the list, which onListDataChanged swaps through setList.
     */
    private BatteryInstantAdapter listAdapter;
    private ListView listView;
    private AdController adManager;
    /**
     * A default instance, replaced in initData before any view reads it.
     */
    private RealTimeStatsData statsData = new RealTimeStatsData();

    /**
     * Read when the activity is constructed, before initData may clear the stored value. A
     * package that expires there is still pinned first for this screen.
     */
    private String lastDrainPackage = SettingsStore.getString("draining_fast_package_name", "");

    /**
     * initData must run before initViews, because initViews reads itemList and statsData.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_battery_instant);

        initData();
        initViews();
        setupBackButton();

        // Pairs with stopRealTimeStats in onDestroy; both pass this activity.
        BatteryInstantManager.getInstance().startRealTimeStats(this);

        // When the caller type equals this literal, the click time is recorded with
        // BatteryStatsManager.
        if (callerTypeEquals("\u5b9e\u65f6\u8017\u7535-\u5feb\u901f\u8017\u7535\u901a\u77e5\u70b9\u51fb")) {
            BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).markClickNotifyTime();
        }

        // Registration is guarded by isRegistered, and onDestroy checks the same before
        // unregistering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        BatteryInstantManager.getInstance().stopRealTimeStats(this);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Back goes through onFinish, which only calls finish.
     */
    public void onBackPressed() {
        onFinish();
    }

    private void initData() {
        long lastTimeDrain = SettingsStore.getLong("last_drain_fast_time", 0);
        // With a stored time T, the name is cleared once now is at or past T + 1,800,000 ms; a
        // missing time reads as 0, so the name is cleared.
        if ((lastTimeDrain + 30 * 60 * 1000) <= System.currentTimeMillis()) {
            SettingsStore.setString("draining_fast_package_name", "");
        }


        statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getRealTimeStatsData();
        // Takes the snapshot's own list as the adapter data.
        itemList = statsData.appStats;
        adManager = new AdController(new BatteryInstantAdConfig(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000002", 0, "", true));
        // Refreshes every 300000 ms (5 minutes), and clicks do not trigger a refresh; banner true
        // gives the 80 dp AdMob height.
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.page_battery_instant);
        updateHeader();
        listAdapter = new BatteryInstantAdapter(this, itemList);
        listView = findViewById(R.id.battery_power_list);
        listView.setAdapter(listAdapter);

        TextView instantTotalPower = findViewById(TextView.class, R.id.instant_total_power_value);
        instantTotalPower.setText(BatteryFormatter.powerFormat(statsData.totalPower));

        TextView instantTotalDrain = findViewById(TextView.class, R.id.instant_total_drain_value);
        instantTotalDrain.setText(BatteryFormatter.drainFormat(statsData.totalDrain));

        // The loading view stays visible until the first snapshot has entries or a non-empty event
        // arrives.
        if (itemList.size() > 0) {
            findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        }


        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_title, R.id.tv_status, R.id.tv_list_title});
    }

    private void updateHeader() {
        // Recolored on every call, because the stored name may have been cleared by initData or by
        // AppDetailActivity.
        findViewById(R.id.layout_back_root).setBackgroundColor(getHeaderColor());
        findViewById(R.id.layout_header).setBackgroundColor(getHeaderColor());
        TextView statusText = findViewById(R.id.tv_status);
        statusText.setText(isDraining() ? ResourceUtil.getString(R.string.battery_save_consumeh) : ResourceUtil.getString(R.string.battery_consume_normal));
    }

    /**
     * Reads settings on each call, so the header color and the status text follow the current
     * stored value.
     */
    private boolean isDraining() {
        String pkg = SettingsStore.getString("draining_fast_package_name", "");
        return !TextUtils.isEmpty(pkg);
    }

    private int getHeaderColor() {
        return ResourceUtil.getColor(isDraining() ? R.color.color_FFE54646 : R.color.color_FF072D3C);
    }

    public void onFinish() {
        finish();
    }

    private void setupBackButton() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onFinish();
            }
        });
    }

    /**
     * Hides the loading view and rebinds the adapter to the current itemList.
     */
    public void onListDataChanged() {
        findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        listAdapter.setList(itemList);
        listAdapter.notifyDataSetChanged();
    }


    public void onEventMainThread(ResultHolder holder) {
        // An empty result leaves the previous list, totals and header in place.
        if (holder.result.appStats.size() == 0) {//没耗电
            return;
        }
        statsData = holder.result;
        itemList = statsData.appStats;
        // With no remembered package, the list is shown in the order received.
        if (StringUtils.isEmpty(lastDrainPackage)) {
        } else {
            AppBatteryStat targetAppBatteryStat = null;
            for (AppBatteryStat stat : itemList) {
                if (stat.packageName.equals(lastDrainPackage)) {
                    targetAppBatteryStat = stat;
                    break;
                }
            }
            // An existing entry is removed and then reinserted at index 0, so it appears once;
            // otherwise a made-up entry gets a power from 50 to 250 and a drain from 0 to 1, and
            // the totals are not adjusted for it.
            if (targetAppBatteryStat != null) {
                itemList.remove(targetAppBatteryStat);
            } else {
                targetAppBatteryStat = new AppBatteryStat();
                targetAppBatteryStat.packageName = lastDrainPackage;
                targetAppBatteryStat.power = 50 + Math.random() * 200;
                targetAppBatteryStat.drain = Math.random();
            }
            itemList.add(0, targetAppBatteryStat);
        }
        onListDataChanged();
        // The totals come from the event data, not from the list.
        TextView instantTotalPower = findViewById(TextView.class, R.id.instant_total_power_value);
        instantTotalPower.setText(BatteryFormatter.powerFormat(statsData.totalPower));

        TextView instantTotalDrain = findViewById(TextView.class, R.id.instant_total_drain_value);
        instantTotalDrain.setText(BatteryFormatter.drainFormat(statsData.totalDrain));
        // Recomputed so the status text and header color follow the stored name.
        updateHeader();
    }


    /**
     * 耗电实时页 Native Ad
     */
    private class BatteryInstantAdConfig extends NativeAdConfig {


        /**
         * Banner ad config with 16 dp side padding and an AdMob width of the screen width minus 16
         * dp; a refresh click forces a reload, showing the ad reveals the bottom separator, and
         * clicks are ignored.
         */
        public BatteryInstantAdConfig(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - DensityUtil.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isClick) {
        }


        @Override
        public int getAdViewPaddingLeft() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return DensityUtil.dp2Px(16);
        }
    }

    /**
     * Lists the activity's AppBatteryStat rows; the activity swaps the list through setList before
     * calling notifyDataSetChanged.
     */
    public class BatteryInstantAdapter extends BaseAdapter {
        private ArrayList<AppBatteryStat> items;

        public BatteryInstantAdapter(Context c, ArrayList<AppBatteryStat> list) {
            items = list;
        }

        public void setList(ArrayList<AppBatteryStat> list) {
            items = list;
        }

        public int getCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The click listener is attached only when a row is inflated; reused rows keep it and
            // read their position from the tag set at the end of getView, so a click always uses
            // the current position.
            if (view == null) {
                view = LayoutInflater.from(BatteryInstantActivity.this).inflate(R.layout.layout_battery_instant_item, null);

                LinearLayout layoutItem = ViewFinder.get(view, R.id.layout_battery_instant_item);

                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        AppBatteryStat appEntry = items.get(position);
                        // Navigation is skipped while the activity is finishing.
                        if (!isFinishing()) {
                            IntentFactory.showAppDetailPage(BatteryInstantActivity.this, 1, appEntry.packageName, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u8017\u7535\u8fdb\u5165");
                        }
                    }
                });


                FontManager.setFontTypeTransation(view, new int[]{R.id.id_battery_usage_title});
            }
            AppBatteryStat item = (AppBatteryStat) getItem(position);
            ((ImageView) ViewFinder.get(view, R.id.id_battery_usage_icon)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
            ((TextView) ViewFinder.get(view, R.id.id_battery_usage_title)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((TextView) ViewFinder.get(view, R.id.id_battery_power)).setText(BatteryFormatter.powerFormat(item.power));
            ((TextView) ViewFinder.get(view, R.id.id_battery_drain)).setText(BatteryFormatter.drainFormat(item.drain));
            // Shows the tag badge on the row whose package equals the stored draining-fast name,
            // read again for each row bind.
            String pkg = SettingsStore.getString("draining_fast_package_name", "");
            if (item.packageName.equals(pkg)) {
                ViewFinder.get(view, R.id.layout_tag).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.get(view, R.id.layout_tag).setVisibility(View.GONE);
            }
            // The tags give the shared click listener its row index.
            ViewFinder.get(view, R.id.layout_battery_instant_item).setTag(position);
            ViewFinder.get(view, R.id.layout_tag).setTag(position);
            return view;
        }
    }
}
