/*
 * Shows launchable installed apps in three groups (recommended, system and other) and lets the
 * user lock or unlock each behind a password, with the last illegal access time shown per row.
 * onCreate loads the locked list, registers with EventBus and either opens the password panel or
 * starts loading data. scanInstalledApps posts one TypedName event per app; onEventMainThread
 * buffers them in pendingApps and flushes them into the group lists in batches, and
 * ScanFinishedEvent flushes the rest. Locking needs usage access on Lollipop and later, or a
 * stored password before it. pendingPackage and fromLockerCard carry a pending single toggle, or a
 * bulk toggle of importedApps, across the permission screen and the password panel.
 */
package antivirus2018.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.FontManager;
import antivirus2018.booster.cleaner.manager.InstalledAppManager;
import antivirus2018.booster.cleaner.manager.UsageStatsPermissionHelper;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.lock.LockSettings;
import antivirus2018.booster.cleaner.model.dao.IllegalAccessDao;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.model.event.AppLockerChangedEvent;
import antivirus2018.booster.cleaner.model.event.IllegalAccessChangedEvent;
import antivirus2018.booster.cleaner.model.event.PermissionRequestEvent;
import antivirus2018.booster.cleaner.model.event.ScanFinishedEvent;
import antivirus2018.booster.cleaner.model.event.TypedName;
import antivirus2018.booster.cleaner.model.pojo.IllegalAccessInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ListViewForScrollView;
import antivirus2018.booster.cleaner.view.ViewFinder;
import antivirus2018.booster.cleaner.view.dialog.EmailSetDialog;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChildLockerActivity extends BaseActivity implements View.OnClickListener, LockSettings.PasswordViewListener, EmailSetDialog.EmailSetListener {

    /**
     * Shared formatter for the last-illegal-access line in bindItem, so a timestamp renders as,
     * for example, 2019-03-05 14:07:09.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Packages listed in AppFilterList.recommendedLockerApps; the lockType 1 adapter starts out
     * holding this same list instance.
     */
    private List<String> recommendedApps;


    /**
     * Every flushed package that is neither recommended nor already in systemApps, including
     * system-flagged apps other than the four kept in systemApps.
     */
    private List<String> otherApps;
    /**
     * Holds only the four named packages that arrive as TypedName.Type.SYS events.
     */
    private List<String> systemApps;
    /**
     * Scanned packages waiting for flushPendingApps; pendingCount tracks how many were added since
     * the last flush.
     */
    private List<String> pendingApps;
    /**
     * In-memory copy of the locked packages from LockerAppDao; toggleLock changes it at once and
     * persists it later, and the comparator and bindItem read it to decide the lock icon and the
     * order.
     */
    private List<String> lockedApps;
    private int pendingCount;

    /**
     * Replaced and read only while holding dataLock, both on the main thread in refreshLockState
     * and on the EventBus async thread.
     */
    private List<IllegalAccessInfo> illegalAccessInfos;
    private EditText searchInput;
    private ListViewForScrollView recommendList;
    private ListViewForScrollView otherList;
    private ListViewForScrollView systemList;
    private AppListAdapter recommendAdapter;
    private AppListAdapter otherAdapter;
    private AppListAdapter systemAdapter;
    /**
     * Package whose lock toggle is waiting on the permission screen or the password panel; null
     * means none is waiting, and an empty string is skipped by onActivityResult.
     */
    private String pendingPackage;
    private LockSettings passwordView;
    /**
     * Batch size for flushing scanned apps, recomputed by the scan as max(count / 30, 5): 300
     * packages give 10, and 90 give 5 because 3 is below the floor.
     */
    private int flushThreshold = 5;
    /**
     * Packages already seen during this scan, so a repeated TypedName event is ignored; cleared
     * before each scan in refreshLockState.
     */
    Set<String> scannedPackages = new HashSet<>();
    private Object dataLock = new Object();
    /**
     * Newest illegal access timestamp per package; written from the async event thread and read
     * during row binding, hence the concurrent map.
     */
    private ConcurrentHashMap<String, Long> lastIllegalAccessTimes = new ConcurrentHashMap<>();
    /**
     * Only ever reset to zero, at the end of updateUI.
     */
    private int refreshCount = 0;
    /**
     * Orders locked packages before unlocked ones and then by cached app name, so a locked Zoo
     * sorts above an unlocked Alpha; if either name is missing from the cache the pair compares as
     * equal.
     */
    public class LockedFirstComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            boolean lhsLockState = lockedApps.contains(lhs);
            boolean rhsLockState = lockedApps.contains(rhs);

            if (lhsLockState != rhsLockState) {
                if (lhsLockState) {
                    return -1;
                } else {
                    return 1;
                }
            }

            String lhsName = InstalledAppManager.getInstance().getAppNameFromCache(lhs);
            String rhsName = InstalledAppManager.getInstance().getAppNameFromCache(rhs);

            if(lhs == null || rhs == null || lhsName == null || rhsName ==null){
                return 0;
            }

            return lhsName.compareTo(rhsName);
        }
    }

    /**
     * Lower-cased search text; empty means no filtering.
     */
    private String searchText = "";
    /**
     * Set as soon as refreshLockState starts the scan, so data loads at most once; it also keeps
     * search edits from redrawing before then.
     */
    private boolean dataLoaded = false;
    /**
     * Collapse flags for the three group headers: false means the list is expanded, and
     * changeViewVisibility flips them.
     */
    private AtomicBoolean otherCollapsed = new AtomicBoolean(false);
    private AtomicBoolean recommendCollapsed = new AtomicBoolean(false);
    /**
     * Set when launched with the comeFromlockerCard extra; cleared after the imported apps are
     * toggled, when usage access is still denied, or when the guide dialog is dismissed (onClick
     * restores it afterwards).
     */
    private AtomicBoolean fromLockerCard = new AtomicBoolean(false);
    private AtomicBoolean passwordJustSet = new AtomicBoolean(false);
    private AtomicBoolean systemCollapsed = new AtomicBoolean(false);
    private LockedFirstComparator lockedFirstComparator;
    private Button guideButton;
    private Dialog guideDialog;
    /**
     * Replaced in onCreate by the showImportAppList extra; the locker-card paths toggle every
     * entry, and the guide dialog shows its icons.
     */
    private ArrayList<String> importedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lists are created before bindViews because each adapter wraps one of these instances
        // rather than a copy.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_child_locker);
        app = ApplicationEx.getInstance();
        recommendedApps = new ArrayList<>();
        otherApps = new ArrayList<>();
        systemApps = new ArrayList<>();
        pendingApps = new ArrayList<>();
        lockedApps = new ArrayList<>();
        lockedFirstComparator = new LockedFirstComparator();
        importedApps = new ArrayList<>();
        lockedApps = LockerAppDao.getLockerAppList();
        // Registration must come before refreshLockState, since the scan it starts delivers its
        // results as events; the guard avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        bindViews();
        initClickListeners();
        // A false result means no password panel is showing, so data loads now; otherwise
        // onPasswordViewHide calls refreshLockState when the panel closes.
        if (!checkPasswordState()) {
            refreshLockState();
        }
        Intent intent = getIntent();
        importedApps = intent.getStringArrayListExtra("showImportAppList");
        // Entry from the locker card shows the guide when no password is stored, or when one is
        // stored and main_cardview_open_guide_dialog is also set.
        if(intent.getBooleanExtra("comeFromlockerCard", false)) {
            lockedApps = LockerAppDao.getLockerAppList();
            fromLockerCard.set(true);
            if(LockSettings.isPasswordStored(this)) {
                if(intent.getBooleanExtra("main_cardview_open_guide_dialog", false)){
                    showGuideDialog();
                }
            } else {
                showGuideDialog();
            }
        }

    }


    /**
     * Builds the guide dialog listing the imported app icons; its confirm button is handled by the
     * btn_locker_guide_confirm case in onClick.
     */
    private void showGuideDialog(){

        View guideDialogView = getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        FontManager.setFontTypeTransation(guideDialogView, new int[] { R.id.tv_locker_guide_title, R.id.tv_locker_guide_content});
        guideButton = guideDialogView.findViewById(R.id.btn_locker_guide_confirm);

        LinearLayout featureFillLockerApps =  guideDialogView.findViewById(R.id.layout_featrue_fill_locker_apps);
        // More than four apps show three icons followed by a more icon (six apps give three plus
        // more); four or fewer show them all.
        int numberToFill = importedApps.size()>4?3:importedApps.size();
        for(int i = 0; i <numberToFill ; i++) {
            // The item's first child is used as the icon view.
            RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_guide_locker_item, null).getRootView();
            ImageView icon = (ImageView) item.getChildAt(0);
            icon.setImageBitmap(PackageUtils.getPackageBitmapIcon(importedApps.get(i)));
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
            params.rightMargin = DensityUtil.dp2Px(24);
            item.setLayoutParams(params);
            featureFillLockerApps.addView(item);
        }
        if(importedApps.size() > 4) {
            ImageView more = new ImageView(ApplicationEx.getInstance());
            more.setBackgroundResource(R.drawable.ico_more);
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(DensityUtil.dp2Px(40), DensityUtil.dp2Px(40));
            params.rightMargin = DensityUtil.dp2Px(24);
            more.setLayoutParams(params);
            featureFillLockerApps.addView(more);
        }

        guideDialog = new Dialog(this, R.style.dialog);
        guideDialog.setCanceledOnTouchOutside(true);
        guideDialog.setContentView(guideDialogView);
        // Any dismissal, including a touch outside, clears the locker-card state.
        guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fromLockerCard.set(false);
            }
        });
        guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        guideDialog.show();
        guideButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes the change-password panel and its switch ripple first, then clears search
        // focus, and only then finishes.
        if(passwordView != null && passwordView.currentMode() == LockSettings.PasswordMode.CHANGE_PASSWORD) {
            passwordView.hidePasswordView();
            findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
        } else if (searchInput.isFocused()) {
            searchInput.clearFocus();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops scan and change events from reaching a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // For request 4096 the outcome depends on whether usage access is now allowed, checked
            // without prompting.
            if (requestCode == 4096) {

                if(fromLockerCard.get()) {
                    if (UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, false)) {
                        if(LockSettings.isPasswordStored(this)) {
                            // toggleLock flips each imported app, so an imported app that is
                            // already locked becomes unlocked; notifyDataSetChanged runs once per
                            // app.
                            for(int i = 0; i < importedApps.size(); i++) {
                                recommendAdapter.toggleLock(importedApps.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        } else {
                            // No password yet: the set-password panel opens, and
                            // onPasswordViewHide performs the bulk toggle once a password exists.
                            Analytics.logEvent("应用锁-授权-成功");

                            showPasswordPanel(LockSettings.PasswordMode.SET_PASSWORD);
                        }
                    } else {
                        // Access still denied, so the locker-card flow ends here.
                        fromLockerCard.set(false);
                    }
                } else {
                    if (UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, false)) {
                        if (pendingPackage != null) {
                            if(LockSettings.isPasswordStored(this)) {
                                if (!StringUtils.isEmpty(pendingPackage)){
                                    // The pending package is looked up only in the recommended
                                    // group's current list; anything else is toggled through the
                                    // other-apps adapter.
                                    if(recommendAdapter.packages.contains(pendingPackage)){
                                        recommendAdapter.toggleLock(pendingPackage);
                                    } else {
                                        otherAdapter.toggleLock(pendingPackage);
                                    }
                                }

                                pendingPackage = null;
                            } else {
                                Analytics.logEvent("应用锁-授权-成功");

                                showPasswordPanel(LockSettings.PasswordMode.SET_PASSWORD);
                            }
                            EventBus.getDefault().post(new AppLockerChangedEvent());
                        }
                    }
                }



            } else if(requestCode == 8192 && resultCode == 1) {
                // Code 8192 is the one onMenuClicked uses for ChildLockerMenuActivity; a result of
                // 1 opens the change-password panel.
                showPasswordPanel(LockSettings.PasswordMode.CHANGE_PASSWORD);
            }
        } catch (Exception e) {
            // Any failure while handling a result is logged instead of propagating.
            AppLog.error(e);
        }
    }

    private void showPasswordPanel(LockSettings.PasswordMode pwdMode) {
        // Resets the input-changed flag and matches the switch icon to the current input type
        // before the panel appears.
        LockSettings.inputChanged = false;
        if (LockSettings.PasswordInputType.DIGITS4 == LockSettings.inputType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }

        passwordView.showPasswordView(pwdMode);
    }

    public void onContainerClicked(View view) {
        searchInput.clearFocus();
    }

    public void onMenuClicked(View view) {
        startActivityForResult(new Intent(this, ChildLockerMenuActivity.class), 8192);
    }

    private void bindViews() {
        searchInput = this.findViewById(R.id.et_app_filter);
        recommendList = this.findViewById(R.id.recomendgamelist);
        otherList = this.findViewById(R.id.otherappsList);
        systemList = this.findViewById(R.id.system_app_list);
        FontManager.setFontTypeTransation(this.getWindow().getDecorView(),
                new int[]{R.id.tv_locker_title, R.id.tv_important_app, R.id.tv_app_others, R.id.tv_app_sys });


        // The lockType values are 1 for recommended, 3 for other and 2 for system; only 2 asks for
        // an email address before locking.
        recommendAdapter = new AppListAdapter(this, recommendList, recommendedApps, 1);
        recommendList.setAdapter(recommendAdapter);

        otherAdapter = new AppListAdapter(this, otherList, otherApps, 3);
        otherList.setAdapter(otherAdapter);

        systemAdapter = new AppListAdapter(this, systemList, systemApps, 2);
        systemList.setAdapter(systemAdapter);

        this.passwordView = new LockSettings(this, this);
        this.setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each group's adapter gets a filtered copy of its source list, or the source list
                // itself when the text is empty; before data loads only the lists are set and
                // nothing is redrawn.
                ChildLockerActivity.this.searchText = ("" + s).toLowerCase();
                recommendAdapter.packages = filterBySearch(recommendedApps);
                otherAdapter.packages = filterBySearch(otherApps);
                systemAdapter.packages = filterBySearch(systemApps);
                if (dataLoaded) {
                    updateUI();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initClickListeners() {
        // The activity's onClick handles every one of these views.
        bindClicks(new int[]{R.id.img_right_titile, R.id.switch_input_panel, R.id.otherapps, R.id.recommendgames, R.id.system_apps},
                this);
    }

    /**
     * Returns whether a password panel is showing. A stored password opens the login panel and
     * returns its result; otherwise, on KitKat or later with usage access allowed, the
     * set-password panel opens and true is returned; in all other cases it returns false.
     */
    private boolean checkPasswordState() {
        boolean dialogShowed = true;
        if (LockSettings.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            dialogShowed = this.passwordView.showPasswordView(LockSettings.PasswordMode.LOG_IN);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, true)) {
            dialogShowed = false;
        } else {
            this.passwordView.showPasswordView(LockSettings.PasswordMode.SET_PASSWORD);
        }

        return dialogShowed;
    }

    /**
     * An empty search returns the given list unchanged. Otherwise the result keeps packages whose
     * cached name contains the search text, ignoring case; a package removed since has no name.
     */
    private List<String> filterBySearch(List<String> apps) {
        // For example, the text "cam" keeps a package named Camera and drops one named Gallery.
        if (!StringUtils.isEmpty(searchText)) {
            List<String> res = new ArrayList<>();
            for (String pkg : apps) {
                String appName = InstalledAppManager.getInstance().getAppNameFromCache(pkg);
                if (appName != null && appName.toLowerCase().contains(searchText)) {
                    res.add(pkg);
                }
            }

            apps = res;
        }

        return apps;
    }

    /**
     * Returns true when locking may go ahead. Before Lollipop it needs a stored password, and if
     * there is none it remembers pkg (unless the locker-card flow is active) and opens the
     * set-password panel. From Lollipop on it checks usage access only, and if that is missing it
     * requests it, except during the locker-card flow, where it just returns false.
     */
    private boolean checkLockPermission(String pkg) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!LockSettings.isPasswordStored(this)) {
                if(!fromLockerCard.get()) {
                    pendingPackage = pkg;
                }
                showPasswordPanel(LockSettings.PasswordMode.SET_PASSWORD);
                return false;
            }
        } else {
            if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(this, true)) {
                if(fromLockerCard.get()) {
                    return false;
                }
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("应用锁-授权");
                Analytics.onEndSession(ApplicationEx.getInstance());

                UsageStatsPermissionHelper.requestStatAccessPermission(this);
                return false;
            }

        }
        return true;
    }

    private void refreshLockState() {
        // With a password in place the settings icon is shown and listeners are told the locker
        // state may have changed.
        if (LockSettings.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new AppLockerChangedEvent());
        }

        if (!dataLoaded) {
            scannedPackages.clear();
            recommendedApps.clear();
            otherApps.clear();
            systemApps.clear();
            lockedApps = LockerAppDao.getLockerAppList();
            // Held so that onEventAsync cannot replace the list while the timestamp map is rebuilt
            // from it.
            synchronized (dataLock) {
                illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
                loadIllegalAccessInfo();
            }
            scanInstalledApps();
            // Set right after scheduling, while the scan results are still arriving through
            // events.
            dataLoaded = true;
        }
    }

    /**
     * For each group, hides the header when the visible list is empty; otherwise it shows the
     * header, sorts locked-first in place and shows the localized count. With no search active the
     * sort reorders the activity's own source list.
     */
    private void updateUI() {
        AppLog.d("ChildLockerActivity", "updateUI start");
        if (recommendAdapter.packages.size() == 0) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(recommendAdapter.packages, lockedFirstComparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(NumberFormatUtil.formatLocaleInteger(recommendAdapter.packages.size()));
        }
        recommendAdapter.notifyDataSetChanged();


        if (otherAdapter.packages.size() == 0) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(otherAdapter.packages, lockedFirstComparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(NumberFormatUtil.formatLocaleInteger(otherAdapter.packages.size()));
        }

        if (systemAdapter.packages.size() == 0) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(systemAdapter.packages, lockedFirstComparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(NumberFormatUtil.formatLocaleInteger(systemAdapter.packages.size()));
        }

        otherAdapter.notifyDataSetChanged();
        systemAdapter.notifyDataSetChanged();
        // Only the recommended adapter is notified above; the other two are notified here after
        // all headers are updated.
        refreshCount = 0;
        AppLog.d("ChildLockerActivity", "updateUI end");
    }

    /**
     * Merges records into lastIllegalAccessTimes, keeping the largest timestamp per package:
     * records (a,100), (a,250), (a,200) leave a mapped to 250. Entries from earlier loads are
     * never removed. Callers hold dataLock.
     */
    private void loadIllegalAccessInfo() {
       for(IllegalAccessInfo illegalAccessInfo : illegalAccessInfos) {
           if(lastIllegalAccessTimes.containsKey(illegalAccessInfo.packageName)) {
              long lastIllegalAccessTime = lastIllegalAccessTimes.get(illegalAccessInfo.packageName);
              if(illegalAccessInfo.timeStamp > lastIllegalAccessTime){
                  lastIllegalAccessTimes.put(illegalAccessInfo.packageName, illegalAccessInfo.timeStamp);
              }
           } else {
               lastIllegalAccessTimes.put(illegalAccessInfo.packageName, illegalAccessInfo.timeStamp);
           }
       }
    }

    /**
     * Delivered on an EventBus background thread; the map is refreshed here, and rows show the new
     * times the next time they are bound.
     */
    public void onEventAsync(IllegalAccessChangedEvent event) {
        synchronized (dataLock) {
            illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
            loadIllegalAccessInfo();
        }
    }

    /**
     * Each package is handled once per scan. Only the four listed system packages go straight to
     * systemApps; every package is buffered, and when the buffer reaches flushThreshold it is
     * sorted into groups and the UI is redrawn, so with a threshold of 5 the fifth event triggers
     * a redraw.
     */
    public void onEventMainThread(TypedName name) {
        if (!isFinishing() && !scannedPackages.contains(name.name)) {
            if (name.type == TypedName.Type.SYS
                    && (name.name.equals("com.android.systemui")
                    || name.name.equals("com.android.dialer")
                    || name.name.equals("com.android.settings")
                    || name.name.equals("com.android.packageinstaller")
            )) {
                systemApps.add(name.name);
            }
            pendingApps.add(name.name);
            pendingCount++;

            if (pendingCount >= flushThreshold) {
                flushPendingApps();
                updateUI();
            }
        }
    }

    /**
     * Posted by a task queued after the per-package tasks, so any remainder below the threshold is
     * flushed and shown here.
     */
    public void onEventMainThread(ScanFinishedEvent unused) {
        if (!isFinishing() && pendingCount > 0) {
            flushPendingApps();
            updateUI();
        }
    }

    /**
     * Routes each buffered package into recommended or other unless it was already put in
     * systemApps, marks it as scanned and empties the buffer.
     */
    private void flushPendingApps() {
        for (int i = 0; i < pendingApps.size(); i++) {
            String pkgName = pendingApps.get(i);
            if (!systemApps.contains(pkgName)) {
                if (AppFilterList.recommendedLockerApps.contains(pkgName)) {
                    recommendedApps.add(pkgName);
                } else {
                    otherApps.add(pkgName);
                    Log.d("app", pkgName);
                }
            }
            scannedPackages.add(pkgName);
        }
        pendingApps.clear();
        pendingCount = 0;
    }

    private void scanInstalledApps() {
        // Runs 500 ms later through TaskScheduler; the loop stops early if the activity starts
        // finishing.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                AppLog.d("ChildLockerActivity", "start parseApps");
                List<PackageInfo> packages = InstalledAppManager.getInstance().getPackageInfoList(false);
                // The threshold is written here and read by onEventMainThread, so with more apps
                // fewer redraws happen.
                flushThreshold = Math.max(packages.size() / 30, 5);
                for (int i = 0; i < packages.size() && !isFinishing(); i++) {
                    final PackageInfo info = packages.get(i);

                    final String pkg = info.packageName;
                    // Apps without a launcher intent, and this app itself, are never listed.
                    if (getPackageManager().getLaunchIntentForPackage(info.packageName) == null
                            || info.packageName.equals(getPackageName())) {
                        continue;
                    }

                    // Each package is posted from its own queued task, tagged SYS when the
                    // FLAG_SYSTEM bit is set and NOTDECISION otherwise.
                    TaskScheduler.scheduleInQueue(new Runnable() {
                        @Override
                        public void run() {
                            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                EventBus.getDefault().post(new TypedName(pkg, TypedName.Type.SYS));
                            } else {
                                EventBus.getDefault().post(new TypedName(pkg, TypedName.Type.NOTDECISION));
                            }
                        }
                    });
                }

                TaskScheduler.scheduleInQueue(new Runnable() {

                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ScanFinishedEvent());
                    }

                });

                AppLog.d("ChildLockerActivity", "end parseApps");
            }
        });
    }

    /**
     * Collapsing hides the list and sets the arrow to 0 degrees; expanding shows it and rotates
     * the arrow to 180 degrees.
     */
    public void changeViewVisibility(ListView listView, final ImageView imageView, AtomicBoolean collapsed) {
        if (!collapsed.get()) {
            listView.setVisibility(View.GONE);
            imageView.setRotation(0);
            collapsed.set(true);
        } else {
            imageView.setRotation(180);
            listView.setVisibility(View.VISIBLE);
            collapsed.set(false);
        }
    }

    @Override
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
        refreshLockState();
        if (fromLockerCard.get()){
            if(LockSettings.isPasswordStored(this)) {

            // A password now exists, so every imported app is flipped and the locker-card state is
            // cleared.
            for(int i = 0; i < importedApps.size(); i++) {
                recommendAdapter.toggleLock(importedApps.get(i));
                recommendAdapter.notifyDataSetChanged();
            }
                passwordJustSet.set(true);
                fromLockerCard.set(false);
            }
            // While fromLockerCard is still set, on Lollipop and later this returns at once
            // without a request; once cleared, it requests usage access if that is still missing.
            checkLockPermission("");

        } else {
            if(pendingPackage!= null &&  LockSettings.isPasswordStored(this)){
                // The pending package is matched to its group: system apps need an email address
                // first, and the dialog's success callback does the toggle.
                if(recommendAdapter.packages.contains(pendingPackage)){
                    recommendAdapter.toggleLock(pendingPackage);
                } else if(systemAdapter.packages.contains(pendingPackage)){

                    if (StringUtils.isEmpty(new LockerPrefs(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr))) {
                        EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setData(pendingPackage);
                        dialog.setListener(ChildLockerActivity.this);
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  |  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                    } else {
                        systemAdapter.toggleLock(pendingPackage);
                    }
                } else {
                    otherAdapter.toggleLock(pendingPackage);
                }
                pendingPackage = null;
            }
            // Called with an empty package; before Lollipop, without a password, this stores "" as
            // pending and opens the set-password panel again.
            checkLockPermission("");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.switch_input_panel:
                Log.d("pwd", "switch input panel.");

                // Flips between DIGITS4 and PATTERN, updates the icon, and reopens the panel in
                // change mode if a password exists or set mode otherwise.
                if (LockSettings.PasswordInputType.DIGITS4 == LockSettings.inputType) {
                    LockSettings.inputType = LockSettings.PasswordInputType.PATTERN;

                } else {
                    LockSettings.inputType = LockSettings.PasswordInputType.DIGITS4;
                }
                LockSettings.inputChanged = false;

                if (LockSettings.PasswordInputType.DIGITS4 == LockSettings.inputType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }

                passwordView.showPasswordView(LockSettings.isPasswordStored(this) ? LockSettings.PasswordMode.CHANGE_PASSWORD : LockSettings.PasswordMode.SET_PASSWORD);
                break;

            case R.id.recommendgames:
                // findViewById here is expected to return the arrow ImageView that
                // changeViewVisibility takes.
                changeViewVisibility(recommendList, findViewById(R.id.iv_recommend_arrow), recommendCollapsed);
                break;

            case R.id.system_apps:
                Log.d("pwd", "system clicked.");
                changeViewVisibility(systemList, findViewById(R.id.iv_sys_arrow), systemCollapsed);
                break;

            case R.id.otherapps:
                Log.d("pwd", "otherapps clicked.");
                changeViewVisibility(otherList, findViewById(R.id.iv_other_arrow), otherCollapsed);
                break;

            case R.id.btn_locker_guide_confirm:
                // With permission, a launch carrying main_cardview_open_guide_dialog either sets a
                // password or, if one exists, toggles the imported apps right away; any other
                // launch goes to the set-password panel.
                if(checkLockPermission("")){
                    if (getIntent().getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                        if (!LockSettings.isPasswordStored(this)) {
                            showPasswordPanel(LockSettings.PasswordMode.SET_PASSWORD);
                        } else {
                            for (int i = 0; i < importedApps.size(); i++) {
                                recommendAdapter.toggleLock(importedApps.get(i));
                                recommendAdapter.notifyDataSetChanged();
                            }
                            fromLockerCard.set(false);
                        }
                    } else {
                        showPasswordPanel(LockSettings.PasswordMode.SET_PASSWORD);
                    }
                    } else {
                    // checkLockPermission does not request access while fromLockerCard is set, so
                    // the request is made here, and PermissionRequestEvent follows 500 ms later.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Analytics.logEvent("应用锁-授权");
                        UsageStatsPermissionHelper.requestStatAccessPermission(this);

                        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new PermissionRequestEvent());
                            }
                        });

                    }
                }
                // Dismissing fires the dismiss listener, which clears fromLockerCard. Unless the
                // imported apps were just locked above, the delayed set 500 ms later restores it, so
                // that onActivityResult and onPasswordViewHide still take the locker-card path.
                final boolean stillFromLockerCard = fromLockerCard.get();
                guideDialog.dismiss();
                TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                    @Override
                    public void run() {
                        fromLockerCard.set(stillFromLockerCard);
                    }
                });
                break;

            case R.id.img_right_titile:
                // The title's right icon opens the menu screen, whose result arrives as request
                // 8192.
                this.onMenuClicked(v);
                break;
        }
    }


    /**
     * One adapter per group. packages begins as the group's list and is replaced by search
     * filtering; lockType picks whether locking needs an email address.
     */
    private class AppListAdapter extends BaseAdapter {
        private ListView listView;
        private List<String> packages;
        private int lockType;

        public AppListAdapter(Context context, ListView listView, List<String> packages, int lockType) {
            this.listView = listView;
            this.packages = packages;
            this.lockType = lockType;
        }

        /**
         * Rebinds only the child view at the package's index, when one exists, instead of
         * notifying the whole adapter.
         */
        private void refreshItem(String pkg) {
            int position = -1;
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).equals(pkg)) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                View item = listView.getChildAt(position);
                if (item != null) {
                    bindItem(item, position);
                }
            }
        }

        /**
         * Flips the package in lockedApps and redraws its row at once, then removes it from or
         * adds it to LockerAppDao through TaskScheduler.run. AppLockerChangedEvent is posted only
         * after that write.
         */
        private void toggleLock(String pkg) {
            boolean removing = false;
            if (lockedApps.contains(pkg)) {
                lockedApps.remove(pkg);
                removing = true;
            } else {
                lockedApps.add(pkg);
                Analytics.logEvent("应用锁-加锁成功");
            }

            refreshItem(pkg);
            // Captures the direction for the deferred write, since the task runs after this method
            // returns.
            final boolean wasLocked = removing;
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    if (wasLocked) {
                        LockerAppDao.removeLockerApp(pkg);
                    } else {
                        LockerAppDao.addLockerApp(pkg);

                    }

                    EventBus.getDefault().post(new AppLockerChangedEvent());
                }
            });
        }

        private void bindItem(View convertView, int position) {
            // Fills the icon, the cached name, the locked or unlocked image and the illegal access
            // line.
            String pkg = packages.get(position);
            ImageView imgv_processImage = ViewFinder.get(convertView, R.id.process_icon);
            imgv_processImage.setImageDrawable(PackageUtils.getPackageIcon(pkg));

            String appName = InstalledAppManager.getInstance().getAppNameFromCache(pkg);
            ((TextView) ViewFinder.get(convertView, R.id.tv_processname)).setText(appName);

            if (lockedApps.contains(pkg)) {
                ((ImageView) ViewFinder.get(convertView, R.id.addBtn)).setImageResource(R.drawable.app_locked);
            } else {
                ((ImageView) ViewFinder.get(convertView, R.id.addBtn)).setImageResource(R.drawable.app_unlock);
            }

            if(lastIllegalAccessTimes.containsKey(pkg)) {
                String formatText = ChildLockerActivity.this.getResources().getString(R.string.illegal_access_last_time_info);
                // The stored timestamp is read as epoch milliseconds and formatted in the default
                // time zone.
                String dateText = dateFormat.format(new Date(lastIllegalAccessTimes.get(pkg)));

                ((TextView) ViewFinder.get(convertView, R.id.tv_illegal_access_count)).setText(String.format(formatText, dateText));
            } else {
                ((TextView) ViewFinder.get(convertView, R.id.tv_illegal_access_count)).setText(R.string.no_illegal_access_tips);
            }

            // The row position is stored on the button so the click handlers below can find the
            // package when clicked.
            ViewFinder.get(convertView, R.id.addBtn).setTag(position);
        }

        @Override
        public int getCount() {
            // Reporting zero rows while finishing stops the lists from binding any more items.
            return isFinishing() ? 0 : packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is created; they read the position from the
            // tag at click time, so a recycled row acts on the package it currently shows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.app_locker_list_item, parent, false);
                FontManager.setFontTypeTransation(convertView, new int[] {R.id.tv_processname});
                ImageView iv_addBtn = ViewFinder.get(convertView, R.id.addBtn);
                iv_addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int addBtnPosition = (int) v.getTag();
                        String pkg = packages.get(addBtnPosition);
                        if(!lockedApps.contains(pkg)) {
                            Analytics.logEvent("应用锁-加锁");
                        }
                        // If allowed, a system-group app with no email saved opens EmailSetDialog,
                        // and onEmailSetSuc toggles it; every other case toggles directly.
                        if (checkLockPermission(pkg)) {
                            String emailAddr = new LockerPrefs(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                            if (2 == lockType && StringUtils.isEmpty(emailAddr)) {
                                EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setData(pkg);
                                dialog.setListener(ChildLockerActivity.this);
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  |  WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                            } else {
                                toggleLock(pkg);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // From Lollipop on, checkLockPermission does not store the package, so
                            // it is kept here for onActivityResult to toggle after access is
                            // granted.
                            pendingPackage = pkg;
                            TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new PermissionRequestEvent());
                                }
                            });
                        }
                    }
                });

                FrameLayout container = ViewFinder.get(convertView, R.id.layout_root);
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) ViewFinder.get(v, R.id.addBtn).getTag();
                        String pkg = packages.get(position);
                        if (lastIllegalAccessTimes.containsKey(pkg)) {
                        }
                    }
                });
            }

            bindItem(convertView, position);

            return convertView;
        }
    }

    @Override
    public void onEmailSetSuc(String pkg) {
        systemAdapter.toggleLock(pkg);
    }
}
