/*
 * Drives the home security card page. After the base class schedules doInit, the page builds the
 * scrolling card content, loads the unhandled security problems, creates an ad controller, routes
 * clicks from the scan, locker and shortcut views to one handler, and paints the status. onClick
 * first offers each view to onClickExtraButton for the battery, boost and cleaner shortcuts.
 * Otherwise it starts the matching scan, locker or result screen after a 200 ms delay on the UI
 * thread. The problems list is shared state: refreshStatus reads its size to choose yellow or
 * green styling, and pageOnResume reloads it once init has finished. Scroll callbacks and
 * visibility changes set cardShown, which decides whether the shield icon rotates and when the ad
 * is refreshed.
 */
package antivirus2018.booster.cleaner.home.boost;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.ChildLockerActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanResultActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.ToastUtil;
import antivirus2018.booster.cleaner.manager.BoostAppManager;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.page.base.AbstractPage;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.MainPageScrollView;

import com.avasto.antivirus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The page is its own click listener and scroll listener, so onClick receives every view bound in
 * bindClickListeners and onScroll receives the card scroll view's events.
 */
public class SecurityCardPage extends AbstractPage implements OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Unhandled problems from SecurityProblemDao, filled in initViews and replaced in
     * pageOnResume; its size picks both the status styling and whether a status click opens a new
     * scan or the result screen.
     */
    private ArrayList<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    /**
     * startIconAnimation loads the icon and animation on its first call; until then both stay null
     * and stopIconAnimation does nothing.
     */
    private ImageView securityIcon;
    private Animation rotateAnimation;
    /**
     * Null until doInit runs loadAdManager; becomeVisible and onScroll call refreshAD on it.
     */
    private AdController adManager;
    /**
     * Package names from the last loadLockerApps callback, sent as the showImportAppList extra; a
     * locker click before any callback sends an empty list.
     */
    private ArrayList<String> lockerAppNames = new ArrayList<String>();
    private MainPageScrollView scrollView;
    private View adRootView;
    /**
     * Card content handed to the scroll view; initCooler and initClickCooler look up their views
     * here rather than in the page root.
     */
    private ViewGroup cardRoot;
    //当前的view位于非显示区域
    private boolean cardShown;

    /**
     * Set by SecurityAdView.onAdShow; once true, onScroll stops asking for fresh ads on scroll.
     */
    private boolean adShown;

    /**
     * Runs first in doInit, so scrollView, cardRoot and problems are ready before refreshStatus
     * reads the scroll view stubs and the problem count.
     */
    private void initViews() {
        //从xml填充scrollview
        scrollView = this.findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        //设置scrollview的监听
        scrollView.setListener(this);
        //填充安全卡片布局view
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);
        //设置卡片root底部空余高度
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        param.height = AppFilterList.cardStubHeight;
        // Assigning the params back makes the view lay itself out again; changing the height field
        // alone would not.
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(param);
        //获取广告根view
        adRootView = cardRoot.findViewById(R.id.layout_ad_root);
        //设置卡片view的最小高度
        cardRoot.findViewById(R.id.layout_card_wrapper).setMinimumHeight(AppFilterList.cardWrapperMinHeight);
        //主界面卡片scrollview填充自定义的卡片
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Both stub ids map to the same page view, layout_security_scan; the double-brace map is
        // an anonymous subclass that holds a reference to this page.
        scrollView.bindStubAction(new HashMap<Integer, View>() {{
            put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
            put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
        }});

        // First load of the list; pageOnResume reloads only after didInit is true, so a resume
        // before init finishes does not add a second copy.
        problems.addAll(SecurityProblemDao.getUnHandleProblem());
        FontManager.setFontTypeTransation(getView(), new int[]{R.id.tv_security_status});
        startIconAnimation();

        initCooler();
        initClickCooler();
    }


    /**
     * Shows a random number in the cooler text: nextInt(10) yields 0 to 9, so the value is 5 to 14
     * (a draw of 3 shows 8). The number is formatted into the resource string as text and rendered
     * through Html.fromHtml.
     */
    public void initCooler() {
        int temperature = new Random(System.currentTimeMillis()).nextInt(10) + 5;
        TextView tv = cardRoot.findViewById(R.id.tv_feature_fill_cooler_des);
        tv.setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.feature_fill_cooler_des), "" + temperature)));
    }

    /**
     * The cooler entry gets its own listener instead of going through onClick, and hands the
     * current activity to the application object.
     */
    public void initClickCooler() {
        cardRoot.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    /**
     * Ids handled by onClickExtraButton return early. Every other matched id builds a final intent
     * that a runnable captures and starts 200 ms later on the UI thread. Unmatched ids do nothing.
     */
    @Override
    public void onClick(final View v) {
        if (onClickExtraButton(v)) {
            return;
        }

        switch (v.getId()) {
            //网络扫描
            case R.id.layout_network_scan: {
                // Without a connection only a long toast appears and no scan starts.
                if (!NetworkUtil.isConnected(activityRef.get())) {
                    ToastUtil.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                } else {
                    // The third argument is a fixed source label for the launched screen.
                    // scan_type is 1 here, 4 for the virus card and 32 for the malicious-app card.
                    final Intent intent = IntentFactory.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-WIFI");
                    intent.putExtra("scan_type", 1);
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            }
            //病毒扫描
            case R.id.layout_virus_scan: {
                final Intent intent = IntentFactory.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u75c5\u6bd2");
                intent.putExtra("scan_type", 4);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            //恶意扫描
            case R.id.layout_spite_scan: {
                final Intent intent = IntentFactory.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u6076\u610f");
                intent.putExtra("scan_type", 32);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            //应用锁
            case R.id.layout_card_locker: {
                // Both boolean extras carry the same flag, which is true only when LockerAppDao
                // returns no locked apps.
                final Intent intent = IntentFactory.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "\u5e94\u7528\u9501-\u4ece\u4e3b\u9875\u5361\u7247\u8fdb\u5165");
                boolean isLockerListEmpty = LockerAppDao.getLockerAppList().size() == 0;
                intent.putExtra("comeFromlockerCard", isLockerListEmpty);
                intent.putExtra("main_cardview_open_guide_dialog", isLockerListEmpty);
                intent.putStringArrayListExtra("showImportAppList", lockerAppNames);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            //系统安全扫描
            case R.id.layout_security_scan:
            case R.id.tv_security_status: {
                // With no unhandled problems a full scan starts. Otherwise the result screen opens
                // with the current list, so it shows the same problems counted in the status text.
                if (problems.size() == 0) {
                    final Intent intent = IntentFactory.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });

                } else {
                    final Intent intent = IntentFactory.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    // An ArrayList goes through the Serializable overload of putExtra, so the
                    // problem objects are serialized with it.
                    intent.putExtra("unHandle_problem", problems);
                    // This intent is built without a source label, so the label travels in
                    // parent_type instead.
                    intent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
                break;
            }

        }
    }

    /**
     * lazyInit is passed through: false sets up listeners and schedules doInit at once, while true
     * waits for initLazy.
     */
    public SecurityCardPage(Activity activity, int pageResId, boolean lazyInit) {
        super(activity, pageResId, lazyInit);
    }

    /**
     * Returns true after starting the battery, boost or cleaner screen right away, with no delay;
     * returns false for any other id so onClick continues to its own switch.
     */
    public boolean onClickExtraButton(View view) {
        boolean clicked = true;
        Log.d("lol", "onClickExtraButton " + view.getId());

        switch (view.getId()) {
            case R.id.layout_main_battery: {
                Intent intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);
                break;
            }
            case R.id.layout_main_boost: {
                Intent intent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(intent);
                break;
            }
            case R.id.layout_main_cleaner: {
                Intent intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
                break;
            }
            default: {
                clicked = false;
            }
        }

        return clicked;
    }

    /**
     * Runs once on the UI thread, posted by AbstractPage.setUpListeners; refreshStatus comes last
     * because it needs the views and list prepared by initViews.
     */
    @Override
    protected void doInit() {
        this.initViews();
        this.loadAdManager();
        this.bindClickListeners();
        this.refreshStatus();
    }

    /**
     * Only builds the controller around the page root; no ad is requested here, since refreshAD is
     * called later from becomeVisible and onScroll.
     */
    private void loadAdManager() {
        adManager = new AdController(new SecurityAdView(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(true);
    }

    /**
     * All nine ids go to this page's onClick. bindClick calls setOnClickListener on the lookup
     * result, so each id must be findable from the page root, or a NullPointerException is thrown.
     */
    private void bindClickListeners() {
        bindClicks(new int[]{R.id.layout_network_scan, R.id.layout_virus_scan, R.id.layout_spite_scan, R.id.layout_security_scan, R.id.layout_card_locker, R.id.tv_security_status, R.id.layout_main_battery, R.id.layout_main_boost, R.id.layout_main_cleaner}, this);
    }

    //刷新状态
    private void refreshStatus() {
        // With problems, the status shows the count formatted into un_deal_danger_tips (three
        // problems gives 3) on yellow styling; with none, it shows the plain scan label on green.
        // The text is then copied to the stub view in the scroll view so both read the same. Each
        // refresh, including each resume after init, ends by requesting a new locker list.
        if (problems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtil.getString(R.string.un_deal_danger_tips), problems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center_yellow));
        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center));
        }
        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub)).setText(findViewById(TextView.class, R.id.tv_security_status).getText());
        //last_hot_dot_feature为16时显示hotDot
        findViewById(R.id.tv_hotDot_security).setVisibility(SettingsStore.getInt("last_hot_dot_feature", 0) == 16 ? View.VISIBLE : View.GONE);
        //更新应用锁状态
        loadLockerApps();
    }

    /**
     * The null checks let the page run without iv_security_bg; each later call restarts the same
     * Animation instance.
     */
    private void startIconAnimation() {
        if (securityIcon == null) {
            securityIcon = findViewById(ImageView.class, R.id.iv_security_bg);
            rotateAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }
        if (securityIcon != null && rotateAnimation != null) {
            securityIcon.startAnimation(rotateAnimation);
        }
    }

    /**
     * Cancelling keeps the object, so startIconAnimation can restart it later.
     */
    private void stopIconAnimation() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    /**
     * With the card area already scrolled into view, the ad is refreshed and the icon stays still;
     * otherwise rotation restarts, matching the state onScroll last set.
     */
    public void becomeVisible() {
        super.becomeVisible();
        if (cardShown) {
            adManager.refreshAD();
        }
        if (!cardShown)
            startIconAnimation();
    }

    public void becomeInVisible() {
        super.becomeInVisible();
        stopIconAnimation();
    }

    /**
     * Reloads only after doInit has run, so on return the status reflects the DAO's current
     * unhandled problems.
     */
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            problems.clear();
            problems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshStatus();
        }
    }

    /**
     * The callback rebuilds the icon row and lockerAppNames each time. If any app is already
     * locked, the check prompt is hidden and the description shows the locked count; otherwise
     * candidate icons are drawn.
     */
    private void loadLockerApps() {
        BoostAppManager.getInstance().getShouldAppLockerList(true, new BoostAppManager.ResultListener() {
            @Override
            public void OnResultListener(Object result) {
                // The result is treated as a list of package names, used both for icon lookup and
                // as the extra list.
                List<String> shouldLockerList = (List<String>) result;
                List<String> lockerAppList = LockerAppDao.getLockerAppList();
                LinearLayout layout = scrollView.findViewById(R.id.layout_card_locker_apps);
                // Clearing first keeps repeated refreshes from stacking icons.
                layout.removeAllViews();
                lockerAppNames.clear();
                lockerAppNames.addAll(shouldLockerList);
                if (lockerAppList.size() != 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String des = ResourceUtil.getString(R.string.locker_card_des_none);
                    // The count is formatted for the current locale before going into the HTML
                    // description.
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(des, NumberFormatUtil.formatLocaleInteger(lockerAppList.size()))));
                } else {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    // locker_tip is shown when there are no candidates at all,
                    // feature_fill_locker_des when there are some.
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(shouldLockerList.size() == 0 ? ResourceUtil.getString(R.string.locker_tip) : ResourceUtil.getString(R.string.feature_fill_locker_des));
                    // At most 4 candidates are all drawn; above 4, only 3 are drawn so the more
                    // icon fits. For example, 4 candidates give 4 icons, and 6 give 3 icons plus
                    // more.
                    for (int i = 0; i < (shouldLockerList.size() > 4 ? 3 : shouldLockerList.size()); i++) {
                        ImageView imgView = new ImageView(ApplicationEx.getInstance());
                        imgView.setImageBitmap(PackageUtils.getPackageBitmapIcon(shouldLockerList.get(i)));
                        // Icons are 40dp squares with a 16dp right gap, aligned to the bottom; the
                        // more icon below uses the same sizes.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
                        layoutParams.rightMargin = DensityUtil.dp2Px(16);
                        layoutParams.gravity = Gravity.BOTTOM;
                        imgView.setLayoutParams(layoutParams);
                        layout.addView(imgView);
                    }
                    if (shouldLockerList.size() > 4) {
                        ImageView imgView = new ImageView(ApplicationEx.getInstance());
                        imgView.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
                        layoutParams.rightMargin = DensityUtil.dp2Px(16);
                        layoutParams.gravity = Gravity.BOTTOM;
                        imgView.setLayoutParams(layoutParams);
                        layout.addView(imgView);
                    }
                }
            }
        });
    }

    /**
     * Scrolling more than 5dp while aligned to cards requests an ad on each such event until one
     * has shown, and only if the server config enables it.
     */
    @Override
    public void onScroll(int scrollPosition, int tabAlignType, boolean fullyAligned) {
        // 安全扫描主页广告
        if (MainPageScrollView.ALIGN_CARDS == tabAlignType && scrollPosition > DensityUtil.dp2Px(5) && !adShown) {
            if (ServerConfigManager.getInstance().isMainSecurityAdEnable()) {
                adManager.refreshAD();
            }
        }

        // Fully aligned ALIGN_CARDS marks the card shown and stops rotation. Fully aligned
        // ALIGN_TOP marks it hidden and restarts rotation.
        if (MainPageScrollView.ALIGN_CARDS == tabAlignType && fullyAligned) {
            // The analytics event fires only on the change from hidden to shown, not on every
            // fully aligned event.
            if (!cardShown)
                Analytics.logEvent("\u5b89\u5168\u4e3b\u9875\u4e0a\u6ed1");

            cardShown = true;

            stopIconAnimation();
        } else if (MainPageScrollView.ALIGN_TOP == tabAlignType && fullyAligned) {
            cardShown = false;
            startIconAnimation();
        }
    }

    /**
     * Sets this card's ad layout resource, 8dp side margins and 24dp media padding, and records in
     * adShown when the ad appears.
     */
    private class SecurityAdView extends NativeAdConfig {

        public SecurityAdView(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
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

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }
}
