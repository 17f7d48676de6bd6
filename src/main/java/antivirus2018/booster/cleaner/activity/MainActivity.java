/*
 * Hosts the home screen. onCreate sets the card sizes, builds the three pages, picks the first tab
 * from the intent or HotDotManager, and wires the tab and settings clicks, and onNewIntent can
 * switch tabs later. Each page hears of every visibility change: onPageSelected hides the old page
 * and shows the new one. onResume and onPause pass through to all pages and to the current one,
 * and onDestroy destroys them. While resumed, the activity listens on EventBus to show the update
 * dialog.
 */
package antivirus2018.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.ShortcutUtils;
import antivirus2018.booster.cleaner.home.boost.BoostMainPage;
import antivirus2018.booster.cleaner.home.boost.CleanMainPage;
import antivirus2018.booster.cleaner.home.boost.SecurityCardPage;
import antivirus2018.booster.cleaner.manager.HotDotManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ManagerHolder;
import antivirus2018.booster.cleaner.page.base.AbstractPage;
import antivirus2018.booster.cleaner.page.base.PageAdapter;
import antivirus2018.booster.cleaner.view.dialog.UpdateDialog;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

/**
 * Home screen: the clean (0), boost (1) and security (2) tabs in a ViewPager, a settings entry,
 * and the two home-screen shortcuts, made once.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /** True from create to destroy, so other screens know the home screen is in the back stack. */
    public static boolean isActive;

    /**
     * Tab views in page order; updateTabs relies on index i matching page i.
     */
    private static final int[] TAB_IDS = {R.id.tv_tab_clean, R.id.tv_tab_boost, R.id.tv_tab_security};

    /**
     * Filled in onCreate before the adapter first reads it.
     */
    private final AbstractPage[] pages = new AbstractPage[3];
    private ViewPager viewPager;
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_main);
        // Sets AppFilterList's static sizes before any page is created.
        setCardHeights();

        pages[0] = new CleanMainPage(this, R.layout.layout_clean_main_page, false);
        pages[1] = new BoostMainPage(this, R.layout.layout_boost_main_page, false);
        pages[2] = new SecurityCardPage(this, R.layout.layout_security_main_page, false);

        viewPager = findViewById(ViewPager.class, R.id.view_pager);
        // A limit of two keeps all three page views alive, so switching tabs never rebuilds them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new PageAdapter(pages.length, new PageAdapter.PageFactory() {
            @Override
            public View getViewPage(int position) {
                return pages[position].getView();
            }
        }));
        // Set before the listener is added, so this setCurrentItem does not reach onPageSelected.
        currentPage = firstPage(getIntent());
        viewPager.setCurrentItem(currentPage, false);
        viewPager.addOnPageChangeListener(this);
        updateTabs();

        bindClicks(TAB_IDS, this);
        bindClick(R.id.iv_settings, this);
        createShortcuts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("jump_target")) {
            // Only an explicit jump_target moves the pager, and an out-of-range one falls back as
            // at start; onPageSelected then updates currentPage and the tabs.
            viewPager.setCurrentItem(firstPage(intent), false);
        }
    }

    /** The "jump_target" extra, else the hot-dot page, which falls back to "default_show_page". */
    private int firstPage(Intent intent) {
        // Example: jump_target 2 opens the security tab; 5 or a missing extra asks HotDotManager,
        // and any answer outside 0..2 gives the boost tab (1).
        int page = intent.getIntExtra("jump_target", -1);
        if (page < 0 || page >= pages.length) {
            page = HotDotManager.getHotDotFeaturePageInfo();
        }
        return page >= 0 && page < pages.length ? page : 1;
    }

    /**
     * The cards start below a header that fills most of the pager, and the card list is at least
     * as tall as the pager, so it can always scroll up over the header.
     */
    private void setCardHeights() {
        // Stays 0 when the platform has no status_bar_height dimension.
        int statusBar = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBar = getResources().getDimensionPixelSize(resId);
        }
        // Screen height less the status bar and 112 dp: 1920 px - 72 px - 336 px at 3x density
        // gives 1512 px.
        int pagerHeight = DensityUtil.getScreenHeight() - statusBar - DensityUtil.dp2Px(56 + 56);
        AppFilterList.cardStubHeight = DensityUtil.dp2Px(320);
        AppFilterList.cardWrapperMinHeight = pagerHeight;
    }

    private void createShortcuts() {
        if (SettingsStore.getBoolean("shortcut_create", false)) {
            return;
        }
        ShortcutUtils.createShortcut(ResourceUtil.getString(R.string.shortcut_boost_name), ShortcutActivity.class.getName(),
                R.drawable.ic_shortcut_boost, "\u5feb\u6377\u65b9\u5f0f-\u52a0\u901f");
        ShortcutUtils.createShortcut(ResourceUtil.getString(R.string.shortcut_security_name), ShortcutSecurityActivity.class.getName(),
                R.drawable.ic_shortcut_security, "\u5feb\u6377\u65b9\u5f0f-\u5b89\u5168");
    }

    private void updateTabs() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = findViewById(TextView.class, TAB_IDS[i]);
            tab.setSelected(i == currentPage);
            tab.setTextColor(ResourceUtil.getColor(i == currentPage ? R.color.main_tab_selected : R.color.main_tab_normal));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_clean:
                // setCurrentItem animates the switch and reaches onPageSelected, which updates the
                // tabs.
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_tab_boost:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_tab_security:
                viewPager.setCurrentItem(2);
                break;
            case R.id.iv_settings:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Hides the page being left before currentPage changes, so each visibility call goes to
        // the right page.
        pages[currentPage].becomeInVisible();
        currentPage = position;
        pages[currentPage].becomeVisible();
        updateTabs();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every page gets pageOnResume, but only the current one becomes visible.
        for (AbstractPage page : pages) {
            page.pageOnResume();
        }
        pages[currentPage].becomeVisible();
        // Registered only while resumed, so the update dialog opens only over a visible home
        // screen.
        EventBus.getDefault().register(this);
    }

    /** UpdateChecker hands its checker to the shown home screen when it finds a newer version. */
    public void onEventMainThread(ManagerHolder holder) {
        new UpdateDialog(this, holder.getManager()).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Mirrors onResume in reverse: hide the current page, then pause all of them.
        pages[currentPage].becomeInVisible();
        for (AbstractPage page : pages) {
            page.pageOnPause();
        }
    }

    @Override
    public void onBackPressed() {
        // A page returning true has handled back itself; false lets the activity handle it.
        if (!pages[currentPage].onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pages are destroyed before isActive is cleared and before the activity's own teardown.
        for (AbstractPage page : pages) {
            page.onDestroy();
        }
        isActive = false;
        super.onDestroy();
    }
}
