/*
 * Shows the apps ranked by their share of battery use, read once from the battery stats manager,
 * with the time those stats were last updated, and a banner ad above the list. onCreate calls
 * initViews, which fills batteryItems and hooks the adapter up to the list view. RankAdapter reads
 * batteryItems directly, so the rows, rank numbers and highlights follow the order of the stats
 * data. The ad controller is built around an inner RankAdView, and that view calls back into the
 * controller when the user asks for a refresh.
 */
package antivirus2018.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BatteryFormatter;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.view.CircleProgressBar;
import antivirus2018.booster.cleaner.view.ViewFinder;

import com.batterystats.core.BatteryStatsManager;
import com.batterystats.model.AppBatteryStat;
import com.batterystats.model.RealTimeStatsData;
import com.avasto.antivirus.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BatteryRankActivity extends BaseActivity {
    /**
     * Created in initViews, so onResume needs onCreate to have run first.
     */
    private RankAdapter adapter;
    private ListView listView;
    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used from initViews,
     * which runs inside onCreate on the UI thread.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    /**
     * Rows of the list, filled once from the stats snapshot in initViews; RankAdapter reads this
     * list by position.
     */
    private ArrayList<AppBatteryStat> batteryItems = new ArrayList<>();
    /**
     * Set in initViews and cleared in onDestroy; RankAdView.onRefreshClicked calls into it.
     */
    private AdController adManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the rows from batteryItems. The stats are not loaded again here, so the same
        // snapshot is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager = null;
    }

    /**
     * Sets up the list and ad first and then loads the stats. The adapter already points at
     * batteryItems, so the rows appear once that list is filled.
     */
    private void initViews(){
        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);
        listView = findViewById(ListView.class, R.id.lv_battery_rank);
        adapter = new RankAdapter();
        listView.setAdapter(adapter);
        // The ad config is bound to the window's decor view and asks for a banner.
        adManager = new AdController(new RankAdView(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 0,"", true));
        // The interval is in milliseconds: 5 × 60 × 1000 = 300000 ms, which is five minutes.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        // The snapshot is taken once per activity instance; no other method here reloads it.
        RealTimeStatsData statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData();
        // Keeps the order of appStats, and that order decides rank numbers and which rows get the
        // top two colour schemes.
        batteryItems.addAll(statsData.appStats);
        // new Date(long) reads updateTime as milliseconds since the epoch, and the result is
        // formatted as month/day/year hour:minute.
        String updateTime = dateFormat.format(new Date(statsData.updateTime));
        findViewById(TextView.class, R.id.tv_update_time).setText(String.format(ResourceUtil.getString(R.string.last_update_time), updateTime));
        FontManager.setFontTypeTransation(getWindow().getDecorView(), new int[] {R.id.tv_update_time});
    }

    /**
     * Adjusts the shared native ad layout for this screen and routes refresh requests back to
     * adManager.
     */
    private class RankAdView extends NativeAdConfig {

        public RankAdView(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(rootView, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Takes 16 dp off the width the base config computes for the AdMob view.
            return super.getAdmobWidth() - DensityUtil.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return DensityUtil.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return DensityUtil.dp2Px(16);
        }

        /**
         * Nothing to do on an ad click, because refresh-on-click is turned off in initViews.
         */
        @Override
        public void onAdClicked(boolean clicked) {

        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator above the ad is revealed only once an ad has actually been shown.
            BatteryRankActivity.this.findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each row binds one AppBatteryStat from batteryItems by position, and the item id is simply
     * the position.
     */
    private class RankAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return batteryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return batteryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Fonts are applied only when a row is first inflated, because a recycled row keeps
            // the fonts it already has.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                FontManager.setFontTypeTransation(convertView, new int[]{R.id.tv_app_name, R.id.tv_battery_percent});
            }
            // Each row first sets the default colours and a 12 sp percent size. This matters
            // because a recycled view may still carry the highlight of row 0 or row 1. The
            // progress value is percent × 100 cast to int, so it is truncated: 0.375 gives 37.
            AppBatteryStat batteryItem = (AppBatteryStat)getItem(position);
            ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num)).setText(""+(position + 1));
            ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtil.getColor(R.color.color_3D4E586A));
            ((ImageView)ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(batteryItem.packageName));
            ((TextView)ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(batteryItem.packageName));
            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setText(BatteryFormatter.percentFormatPrecise(batteryItem.percent, 0));
            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtil.getColor(R.color.text_third_level_color));
            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextSize(12);
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtil.getColor(R.color.text_third_level_color));
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setProgress((int)(batteryItem.percent * 100));
            // The top-ranked row gets the red colour scheme for its rank number, percent text and
            // ring.
            if(position == 0){
                // The percent text is resized only when the zero-decimal string is exactly "100%".
                // Its size is 30 px converted by px2Dp and passed to setTextSize.
                if(BatteryFormatter.percentFormatPrecise(batteryItem.percent, 0).equals("100%")){
                    float percentSize = 30;
                    ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextSize(DensityUtil.px2Dp(percentSize));
                }
                ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
                ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtil.getColor(R.color.color_E54646));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtil.getColor(R.color.color_E54646));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            }
            // The second row gets the orange scheme. Rows from index 2 on keep the defaults set
            // above.
            if(position == 1){
                ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtil.getColor(R.color.color_worst));
                ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtil.getColor(R.color.color_FFB446));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtil.getColor(R.color.color_FFB446));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            }
            return convertView;
        }
    }
}
