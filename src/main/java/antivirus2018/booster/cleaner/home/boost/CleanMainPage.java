package antivirus2018.booster.cleaner.home.boost;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.packages.PackageLists;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.page.base.AbstractPage;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.JunkPreScanManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.manager.ServerConfigManager;
import antivirus2018.booster.cleaner.model.event.TimeHolder;
import antivirus2018.booster.cleaner.model.pojo.AppItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.CircleProgressBar;
import antivirus2018.booster.cleaner.view.MainPageScrollView;

import com.avasto.antivirus.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 清理主页
 */
public class CleanMainPage extends AbstractPage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    // animation played already or not
    static boolean introPlayed = false;

    private AdController adLoader;

    private ViewGroup cardRoot;

    private MainPageScrollView scrollView;

    // whether the cpu refresh task is currently scheduled
    private AtomicBoolean taskRunning = new AtomicBoolean(false);

    TextView junkCleanButton, storagePercentText, circleStorageValue;
    TextView junkCleanButtonStub;
    CircleProgressBar circleProgress;
    TextView romValue, sdcardValue;
    ProgressBar romProgress, sdcardProgress;

    private boolean adShowing;

    // set once the page has been scrolled up to the cards;
    // the ad is refreshed when the page becomes visible again
    private boolean needsAdRefresh;

    public CleanMainPage(Activity activity, int pageResId, boolean lazyInit) {
        super(activity, pageResId, lazyInit);
    }

    @Override
    protected void doInit() {
        initViews();
        initAd();
        bindClickListeners();
        // Order matters here: initViews creates cardRoot, which bindClickListeners needs. The
        // intro and polling only start when the page is visible at init.
        if (visible) {
            if (shouldPlayIntroAnimation()) {
                playIntroAnimation();
            }
            startCpuRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_card_cpu_info:
            case R.id.tv_cpu_usage_view:
                openCpuUsagePage("实时cpu-从主页卡片进入");
                break;
            case R.id.ll_card_storage_space:
                openJunkCleanPage("垃圾清理-首页-柱状进度条");
                break;
            case R.id.layout_storage_circle:
                openJunkCleanPage("垃圾清理-首页-圆形进度条");
                break;
            case R.id.tv_junk_clean_button:
                openJunkCleanPage("垃圾清理-首页-清理按钮");
                break;
        }
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();

        // Before init the view fields are still null, so the state refresh waits for didInit().
        if (didInit()) {
            updateCleanState();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (didInit()) {
            // The ad and CPU polling restart on return only when the page was left in the state
            // set by onScroll. doInit starts polling on its own when the page is visible at init.
            if (needsAdRefresh) {
                adLoader.refreshAD();
                startCpuRefresh();
            }
            if (shouldPlayIntroAnimation()) {
                playIntroAnimation();
            }
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        // Polling always stops when hidden, whatever state the scroll left.
        stopCpuRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal here ignores taskRunning, so a schedule is dropped even if the flag is out of
        // step.
        TaskScheduler.removeScheduledTask(cpuRefreshTask);
    }

    public void onEventMainThread(final TimeHolder event) {
        updateCleanState();
    }

    private void setUpFonts() {
        FontManager.setFontTypeTransation(getView(), new int[]{
                R.id.tv_storage_percent,
                R.id.tv_circle_storage_title,
                R.id.tv_circle_storage_value,
                R.id.tv_junk_clean_button
        });

        if (null != cardRoot) {
            // The card fonts are applied only when cardRoot exists.
            FontManager.setFontTypeTransation(cardRoot.findViewById(R.id.ll_card_storage_space), new int[]{
                    R.id.tv_card_title,
                    R.id.tv_rom_value,
                    R.id.tv_rom_action,
                    R.id.tv_sdcard_action,
            });

            FontManager.setFontTypeTransation(cardRoot.findViewById(R.id.ll_card_cpu_info), new int[]{
                    R.id.tv_card_title,
                    R.id.tv_line_high,
                    R.id.tv_line_low,
                    R.id.tv_usage_first,
                    R.id.tv_usage_second,
                    R.id.tv_usage_third,
                    R.id.tv_cpu_usage,
                    R.id.tv_cpu_usage_view,
            });
        }
    }

    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);

        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_clean_card_root, null);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();

        params.height = AppFilterList.cardStubHeight;

        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(params);

        cardRoot.findViewById(R.id.layout_card_wrapper).setMinimumHeight(AppFilterList.cardWrapperMinHeight);

        // The stub height and the wrapper minimum height are set before the content is handed to
        // the scroll view.
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Each stub id inside cardRoot is paired with the real view it stands in for on the page,
        // for the scroll view to act on.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.layout_storage_circle_stub, findViewById(R.id.layout_storage_circle));
                put(R.id.tv_junk_clean_button_stub, findViewById(R.id.tv_junk_clean_button));
            }
        });

        junkCleanButton = (TextView) findViewById(R.id.tv_junk_clean_button);
        junkCleanButtonStub = cardRoot.findViewById(R.id.tv_junk_clean_button_stub);
        storagePercentText = (TextView) findViewById(R.id.tv_storage_percent);

        circleStorageValue = (TextView) findViewById(R.id.tv_circle_storage_value);

        circleProgress = (CircleProgressBar) findViewById(R.id.pb_storage_circle_bar);
        circleProgress.setStartAngle(-90);
        circleProgress.setClockwise(true);

        romValue = cardRoot.findViewById(R.id.tv_rom_value);
        romProgress = cardRoot.findViewById(R.id.pb_storage_rom);

        sdcardValue = cardRoot.findViewById(R.id.tv_sdcard_value);
        sdcardProgress = cardRoot.findViewById(R.id.pb_storage_sdcard);

        // The SD card row shows only when the external card reports a positive total size.
        if (DensityUtil.getExternalSDCardTotalSize() > 0L) {
            cardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.VISIBLE);
        } else {
            cardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.GONE);
        }

        initCpuTexts();
        setUpFonts();
        updateCleanState();
    }

    /**
     * ---------------------  cpu usage related =====================================================================================
     */

    private void initCpuTexts() {
        ((TextView) cardRoot.findViewById(R.id.tv_line_high)).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(70))
        );
        ((TextView) cardRoot.findViewById(R.id.tv_line_low)).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(30))
        );

        ((TextView) cardRoot.findViewById(R.id.tv_usage_first)).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0))
        );
        ((TextView) cardRoot.findViewById(R.id.tv_usage_second)).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0))
        );
        ((TextView) cardRoot.findViewById(R.id.tv_usage_third)).setText(
                String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0))
        );

        ((TextView) cardRoot.findViewById(R.id.tv_cpu_usage)).setText(
                cpuUsageText(0)
        );
    }

    private void updateCpuCard(List<AppItem> items) {

        AppLog.d("cpu-card", "update card view!");

        int totalPercent = 0;

        // The total sums every remaining entry, not just the three shown, and nothing here caps it
        // at 100. Example: 40 + 35 + 30 gives "CPU: 105%".
        for (AppItem item : items) {
            totalPercent += item.cpuUsage;
        }
        ((TextView) cardRoot.findViewById(R.id.tv_cpu_usage)).setText(cpuUsageText(totalPercent));

        // With fewer than three entries, the unused slots keep their previous icon and percent.
        // Before the first update those slots show 0% from initCpuTexts.
        if (items.size() > 0) {

            AppItem firstItem = items.get(0);

            final ImageView iv_first = cardRoot.findViewById(R.id.iv_icon_first);
            iv_first.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_first.setImageBitmap(PackageUtils.getPackageBitmapIcon(firstItem.processName));


            ((TextView) cardRoot.findViewById(R.id.tv_usage_first)).setText(
                    String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(firstItem.cpuUsage))
            );

        }
        if (items.size() > 1) {

            AppItem secondItem = items.get(1);

            final ImageView iv_second = cardRoot.findViewById(R.id.iv_icon_second);
            iv_second.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_second.setImageBitmap(PackageUtils.getPackageBitmapIcon(secondItem.processName));


            ((TextView) cardRoot.findViewById(R.id.tv_usage_second)).setText(
                    String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(secondItem.cpuUsage))
            );

        }
        if (items.size() > 2) {

            AppItem thirdItem = items.get(2);

            final ImageView iv_third = cardRoot.findViewById(R.id.iv_icon_third);
            iv_third.setImageBitmap(PackageUtils.getPackageBitmapIcon(thirdItem.processName));
            iv_third.setScaleType(ImageView.ScaleType.FIT_XY);

            ((TextView) cardRoot.findViewById(R.id.tv_usage_third)).setText(
                    String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(thirdItem.cpuUsage))
            );
        }

    }

    /**
     * This same instance is the lock for start and stop and the key for removing the schedule, so
     * it must not be replaced.
     */
    Runnable cpuRefreshTask = new Runnable() {
        @Override
        public void run() {
            final List<AppItem> items = ProcessUtils.getRealTimeCpuUsageList(15, true);

            // drop the listed packages and the "top" process itself
            final List<String> whiteList = PackageLists.decodedEntries;

            // The loop walks backwards so a removal never shifts an element that has not been
            // visited yet.
            for (int i = items.size() - 1; i >= 0; i--) {
                final AppItem item = items.get(i);
                // Entries on the package list and the process named "top" are dropped before
                // display.
                if (whiteList.contains(item.processName) || item.processName.equals("top")) {
                    items.remove(item);
                }
            }

            // The filtered list is handed to the UI thread so the card views are only touched
            // there.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCpuCard(items);
                }
            });
        }
    };

    /**
     * ---------------------  cpu usage related =====================================================================================
     */

    /**
     * use to update storage info to the circle bar area and the storage card views, such as storage percent text view
     * and storage capacity info views
     */
    private void refreshStorageViews() {
        storagePercentText.setText(formatStoragePercent());
        circleStorageValue.setText(formatTotalStorageSize());
        circleProgress.setProgress((int) DensityUtil.storagePercent());
        romValue.setText(romSizeText());
        romProgress.setProgress((int) DensityUtil.romPercent());
        sdcardValue.setText(sdcardSizeText());
        sdcardProgress.setProgress((int) DensityUtil.sdcardPercent());
    }

    private void showPreCleanState() {
        romProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        sdcardProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        circleProgress.setCirclePaintColor(ResourceUtil.getColor(R.color.color_FFFFB446));
        junkCleanButton.setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
        if (JunkPreScanManager.getInstance().getLastPreScanJunkSize() > 0) {
            String junkSize = NumberFormatUtil.formatFileSize(activityRef.get(), JunkPreScanManager.getInstance().getLastPreScanJunkSize(),
                    true) + "+";
            junkCleanButton.setText(String.format(ResourceUtil.getString(R.string.pre_clean_desc), junkSize));
            // The stub copy in cardRoot mirrors the real button, so every text set on one is also
            // set on the other.
            junkCleanButtonStub.setText(String.format(ResourceUtil.getString(R.string.pre_clean_desc), junkSize));
        } else {
            junkCleanButton.setText(R.string.junk_clean);
            junkCleanButtonStub.setText(R.string.junk_clean);
        }
        refreshStorageViews();
    }

    private void showOptimalState() {
        romProgress.setProgressDrawable(ResourceUtil.getDrawable(R.drawable.drawable_storage_size_bar_green));
        sdcardProgress.setProgressDrawable(ResourceUtil.getDrawable(R.drawable.drawable_storage_size_bar_green));
        circleProgress.setCirclePaintColor(ResourceUtil.getColor(R.color.color_FF17E269));
        junkCleanButton.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        junkCleanButton.setText(R.string.optimal);
        junkCleanButtonStub.setText(R.string.optimal);
        refreshStorageViews();
    }

    /**
     * update storage related view to according to device storage status
     */
    private void updateCleanState() {

        //热点是否显示
        findViewById(R.id.tv_hotDot_clean).setVisibility(
                (1 == SettingsStore.getInt("last_hot_dot_feature", 0))
                        ? View.VISIBLE : View.GONE
        );

        if (isOptimal()) {

            // The stored flag holds the state from the previous call. The yellow-to-green
            // transition plays only when that flag was false and the page is now optimal;
            // otherwise the static green state is drawn. On a first run the flag defaults to
            // false, so becoming optimal animates once.
            if (!SettingsStore.getBoolean("last_junk_clean_status", false)) {
                playOptimalTransition();
            } else {
                showOptimalState();
            }

        } else {
            showPreCleanState();
        }

        // This is written after rendering so the next call can detect the change. isOptimal() is
        // evaluated again here, so a result that flips between the two calls is stored as the new
        // value.
        SettingsStore.setBoolean("last_junk_clean_status", isOptimal());
    }

    private void initAd() {
        adLoader = new AdController(
                new BoostResultAd(
                        getView(),
                        "",
                        "ca-app-pub-0000000000000000/0000000000",
                        2,
                        "",
                        false
                )
        );
        adLoader.setRefreshWhenClicked(true);
    }

    private void bindClickListeners() {
        findViewById(R.id.tv_junk_clean_button).setOnClickListener(this);
        findViewById(R.id.layout_storage_circle).setOnClickListener(this);

        cardRoot.findViewById(R.id.ll_card_storage_space).setOnClickListener(this);

        cardRoot.findViewById(R.id.ll_card_cpu_info).setOnClickListener(this);
        cardRoot.findViewById(R.id.tv_cpu_usage_view).setOnClickListener(this);
    }

    private void openJunkCleanPage(final String source) {
        // Both launches are deferred 200 ms on the UI thread. The source label goes into the
        // "parent_type" extra.
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(activityRef.get(), JunkCleanActivity.class);
                intent.putExtra("parent_type", source);
                activityRef.get().startActivity(intent);
            }
        });
    }

    private void openCpuUsagePage(final String source) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(activityRef.get(), CpuUsageListActivity.class);
                intent.putExtra("parent_type", source);
                intent.putExtra("back_to_main", true);
                activityRef.get().startActivity(intent);
            }
        });
    }

    private String formatStoragePercent() {
        // "%.0f" rounds half up while the bars cast with (int), which truncates. Example: 63.5
        // shows "64%" as text but progress 63.
        String v = String.format("%.0f", DensityUtil.storagePercent());
        return String.format(ResourceUtil.getString(R.string.format_percent), v);
    }

    private String formatTotalStorageSize() {
        final long romTotal = DensityUtil.getTotalRomSize();
        final long romUsed = romTotal - DensityUtil.getAvailableRomSize();
        final long sdcardTotal = DensityUtil.getExternalSDCardTotalSize();
        final long sdcardUsed = sdcardTotal - DensityUtil.getExternalSDCardFressSize();
        String usedText = NumberFormatUtil.formatFileSize(activityRef.get(), romUsed + sdcardUsed, true, "0B");
        String totalSizeText = NumberFormatUtil.formatFileSize(activityRef.get(), romTotal + sdcardTotal, true, "0B");
        return usedText + " / " + totalSizeText;
    }

    private SpannableString romSizeText() {
        final long romTotal = DensityUtil.getTotalRomSize();
        final long romUsed = romTotal - DensityUtil.getAvailableRomSize();
        String usedText = NumberFormatUtil.formatFileSize(activityRef.get(), romUsed, true, "0B");
        String totalSizeText = NumberFormatUtil.formatFileSize(activityRef.get(), romTotal, true, "0B");

        final String totalText = usedText + " / " + totalSizeText;

        final int color = colorForUsage(DensityUtil.storagePercent());

        SpannableString spannable = new SpannableString(totalText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
        // Only the used part is coloured. Example: in "12 GB / 32 GB" the span covers "12 GB". The
        // ClickableSpan has an empty onClick and exists only for its colour and its removed
        // underline.
        spannable.setSpan(clickableSpan, 0, usedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    private SpannableString sdcardSizeText() {
        final long sdcardTotal = DensityUtil.getExternalSDCardTotalSize();
        final long sdcardUsed = sdcardTotal - DensityUtil.getExternalSDCardFressSize();
        String usedText = NumberFormatUtil.formatFileSize(activityRef.get(), sdcardUsed, true, "0B");
        String totalSizeText = NumberFormatUtil.formatFileSize(activityRef.get(), sdcardTotal, true, "0B");

        final String totalText = usedText + " / " + totalSizeText;

        // The colour comes from isOptimal() alone; the percent passed in is not read. The SD card
        // text therefore follows the same green or yellow as the rest of the page.
        final int color = colorForUsage(DensityUtil.storagePercent());

        SpannableString spannable = new SpannableString(totalText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan, 0, usedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    private SpannableString cpuUsageText(int totalPercent) {
        String label = "CPU: ";
        String percentText = String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(totalPercent));

        final String totalText = label + percentText;

        final int color = ResourceUtil.getColor(R.color.color_FF00C858);

        SpannableString spannable = new SpannableString(totalText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
        // Only the percent after "CPU: " is coloured. Example: in "CPU: 42%" the span starts at
        // index 5.
        spannable.setSpan(clickableSpan, label.length(), totalText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    private int colorForUsage(double percent) {
        if (isOptimal()) {
            return activityRef.get().getResources().getColor(R.color.color_FF17E269);
        } else {
            return activityRef.get().getResources().getColor(R.color.color_FFFFB446);
        }
    }

    public static boolean isOptimal() {

        // Optimal only when the last pre-scan found no junk (size <= 0) and a full or half clean
        // ran less than 7,200,000 ms (2 hours) ago. Example: a clean at 10:00 with no junk left
        // stays optimal until 11:59:59 and is not optimal from 12:00. A missing timestamp defaults
        // to 0, so it never counts as recent.
        return ((JunkPreScanManager.getInstance().getLastPreScanJunkSize() <= 0)
                && ((System.currentTimeMillis() - SettingsStore.getLong("last_junk_clean", 0L)
                < 7200000L)
                || (System.currentTimeMillis() - SettingsStore.getLong("last_half_junk_clean", 0L)
                < 7200000L)));
    }


    private boolean shouldPlayIntroAnimation() {
        // The intro is skipped only when it was recorded today and the static flag is also set in
        // this process. A new day or a process restart (which resets introPlayed) plays it again.
        return !(DateUtil.isToday(SettingsStore.getLong("last_junk_clean_page_animation_time", 0L)) && introPlayed);
    }

    private void playIntroAnimation() {
        final int percent = (int) DensityUtil.storagePercent();
        // The circle is reset to 0 first, so the 1000 ms animation always rises from empty.
        circleProgress.setProgressAnim(0);
        circleProgress.setProgressAnim(percent);
        circleProgress.setAnimationDuration(1000);
        circleProgress.startCustomAnimation();

        final int romPercent = (int) DensityUtil.romPercent();
        ObjectAnimator romAnimation = ObjectAnimator.ofInt(romProgress, "progress", 0, romPercent);
        romAnimation.setDuration(1000);
        romAnimation.start();

        final int sdcardPercent = (int) DensityUtil.sdcardPercent();
        ObjectAnimator sdcardAnimation = ObjectAnimator.ofInt(sdcardProgress, "progress", 0, sdcardPercent);
        sdcardAnimation.setDuration(1000);
        sdcardAnimation.start();
        // Recording the time and the static flag keeps the intro from replaying for the rest of
        // today in this process.
        SettingsStore.setLong("last_junk_clean_page_animation_time", System.currentTimeMillis());
        introPlayed = true;
    }

    private void playOptimalTransition() {
        // ready to be optimal
        // animate circle, button and progress bars from yellow to green
        animateCircleToOptimal();
        animateJunkButtonToOptimal();
        animateProgressBars();
    }

    private void animateJunkButtonToOptimal() {
        TransitionDrawable drawable = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_btn_bg_transition);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            junkCleanButton.setBackgroundDrawable(drawable);
        } else {
            junkCleanButton.setBackground(drawable);
        }
        drawable.startTransition(3000);

        // The alpha goes from 1.0 to 1.0, so nothing visible changes. It serves as a 3000 ms timer
        // whose start switches both button texts to "optimal" while the background transition
        // runs.
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(junkCleanButton, "alpha", 1.0f, 1.0f);
        alphaAnimation.setDuration(3000);

        alphaAnimation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                junkCleanButton.setText(R.string.optimal);
                junkCleanButtonStub.setText(R.string.optimal);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimation.start();

    }

    private void animateCircleToOptimal() {
        // 1. 圆圈变色动画
        int colorFrom = ResourceUtil.getColor(R.color.color_FFFFB446);
        int colorTo = ResourceUtil.getColor(R.color.color_FF17E269);

        // The colour tween lasts 3000 ms, matching the two progress phases below (1000 ms down to
        // 0, then 2000 ms back up).
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(3000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                circleProgress.setCirclePaintColor((Integer) animator.getAnimatedValue());
            }
        });

        // 2. 圈进度到0 再到当前存储百分比

        circleProgress.setProgressAnim(0);
        circleProgress.setAnimationDuration(1000);
        circleProgress.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second phase replaces this listener before it starts, so the storage texts
                // update only after the circle has risen back.
                circleProgress.setProgressAnim((int) DensityUtil.storagePercent());
                circleProgress.setAnimationDuration(2000);
                circleProgress.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        storagePercentText.setText(formatStoragePercent());
                        circleStorageValue.setText(formatTotalStorageSize());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                circleProgress.startCustomAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        colorAnimation.start();

        circleProgress.startCustomAnimation();
    }

    private AnimatorSet createStorageBarAnimator(final boolean rom) {
        final ProgressBar bar = rom ? romProgress : sdcardProgress;
        // The size text is computed now and applied only when both phases end.
        final SpannableString spanStr = rom ? romSizeText() : sdcardSizeText();
        final int targetPercent = rom ? (int) DensityUtil.romPercent() : (int) DensityUtil.sdcardPercent();
        // The bar falls from its current value to 0 over 1000 ms, then rises over 2000 ms. The
        // 3000 ms total matches the drawable transition in animateProgressBars.
        ObjectAnimator fallAnim = ObjectAnimator.ofInt(bar, "progress", bar.getProgress(), 0);
        fallAnim.setDuration(1000);

        ObjectAnimator riseAnim = ObjectAnimator.ofInt(bar, "progress", 0, targetPercent);
        riseAnim.setDuration(2000);

        AnimatorSet clearAndBack = new AnimatorSet();
        clearAndBack.play(fallAnim).before(riseAnim);

        clearAndBack.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                TextView textView = rom ? romValue : sdcardValue;
                textView.setText(spanStr);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return clearAndBack;
    }

    private void animateProgressBars() {
        // animate the internal storage space bar and external storage space bar

        TransitionDrawable romDrawable = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_progress_bg_transition);
        romProgress.setProgressDrawable(romDrawable);
        romDrawable.startTransition(3000);

        TransitionDrawable sdcardDrawable = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_progress_bg_transition);
        sdcardProgress.setProgressDrawable(sdcardDrawable);
        sdcardDrawable.startTransition(3000);

        AnimatorSet romAnim = createStorageBarAnimator(true);
        romAnim.start();

        AnimatorSet sdcardAnim = createStorageBarAnimator(false);
        sdcardAnim.start();

    }

    private void startCpuRefresh() {
        // The lock on the task object and the flag make start and stop idempotent, so only one
        // fixed-rate schedule exists at a time. It runs every 5000 ms with no initial delay.
        synchronized (cpuRefreshTask) {
            if (!taskRunning.get()) {
                taskRunning.set(true);
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 5000, cpuRefreshTask);
            }
        }
    }

    private void stopCpuRefresh() {
        synchronized (cpuRefreshTask) {
            if (taskRunning.get()) {
                taskRunning.set(false);
                TaskScheduler.removeScheduledTask(cpuRefreshTask);
            }
        }
    }

    @Override
    public void onScroll(int scrollPosition, int tabAlignType, boolean fullyAligned) {
        // A scroll-driven ad refresh needs ALIGN_CARDS, more than 5 dp of travel, no ad shown yet
        // and the server switch on. adShowing is only ever set to true, so once an ad has shown,
        // scrolling no longer refreshes it.
        if (MainPageScrollView.ALIGN_CARDS == tabAlignType && scrollPosition > DensityUtil.dp2Px(5)
                && !adShowing && ServerConfigManager.getInstance().isMainCleanAdEnable()) {
            adLoader.refreshAD();
        }

        if (MainPageScrollView.ALIGN_CARDS == tabAlignType && fullyAligned) {
            // The analytics event is logged only on the first transition into this state, not on
            // every scroll callback.
            if (!needsAdRefresh) {
                Analytics.logEvent("清理主页上滑");
            }
            needsAdRefresh = true;
            startCpuRefresh();
        } else if (MainPageScrollView.ALIGN_TOP == tabAlignType && fullyAligned) {
            needsAdRefresh = false;
            stopCpuRefresh();
        }
    }

    private class BoostResultAd extends NativeAdConfig {

        public BoostResultAd(View rootView, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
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
            // The flag is set here and never cleared in this class.
            adShowing = true;
        }
    }

}
