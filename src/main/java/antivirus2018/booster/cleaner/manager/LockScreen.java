/*
 * Puts a full-screen PIN or pattern lock over chosen apps and removes it once the stored secret is
 * entered. Each NamePair event carries a package name. Its handler reloads the locked-package
 * list, builds one shared cover view on first use, rebuilds the number or pattern widget for the
 * current mode, and attaches the overlay through WindowManager when the package is listed or
 * detaches it otherwise. Wrong entries are logged and counted, and after three a countdown dialog
 * appears. A retrieve panel posts a ViewHolder event that mails the secret, and a later
 * StateHolder event reports the mail result.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antivirus2018.booster.cleaner.ads.AdController;
import antivirus2018.booster.cleaner.ads.NativeAdConfig;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.MemoryUtils;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.model.dao.IllegalAccessDao;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.model.event.LockListChangedEvent;
import antivirus2018.booster.cleaner.model.event.LockSettingsChangedEvent;
import antivirus2018.booster.cleaner.model.event.NamePair;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.StateHolder;
import antivirus2018.booster.cleaner.model.event.StateHolder.State;
import antivirus2018.booster.cleaner.model.event.ViewHolder;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.ViewFinder;
import antivirus2018.booster.cleaner.view.dialog.CountdownDialog;
import antivirus2018.booster.cleaner.view.dialog.EmailSetDialog;
import antivirus2018.booster.cleaner.view.dialog.LockerProgressDialog;

import com.avasto.antivirus.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerImageHelper;
import thirdparty.locker.util.LockerMailer;
import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

public class LockScreen implements OnKeyListener {
    /**
     * Package names that trigger the overlay. The whole list is replaced under lock, because
     * refreshLockList also runs from the async LockListChangedEvent handler.
     */
    private List<String> lockedPackages;
    public long lastLockTime;
    /**
     * Package whose overlay is currently attached. The empty string means no overlay is shown, and
     * hideLock resets it to that value.
     */
    private String lastLockedPackage = "";
    private LinearLayout rootLayout;
    private LinearLayout footerLayout;
    private ApplicationEx app;
    private WindowManager windowManager;
    private WindowManager.LayoutParams lockLayoutParams;
    private boolean disabled = false;
    private boolean hasLockedFlag = false;
    private ViewGroup lockContainer;
    private PatternView patternView;
    private PasswordView passwordView;
    private PasswordDotText passwordDotText;
    private LinearLayout appInfoLayout;
    /**
     * Wrong entries since the overlay was last hidden. Above 3 a CountdownDialog is created, and
     * hideLock dismisses it under the same test.
     */
    private int failedAttempts;
    private PasswordListener passwordListener;
    /**
     * Screen sides in pixels, read once in the constructor and used to size the landscape layout
     * whatever the current orientation.
     */
    private int shortSide;
    private int longSide;
    private LockerSettings settings;
    private LockerPrefs prefs;
    private static LockScreen instance;
    private RelativeLayout lockView;
    /**
     * Guards lockedPackages between the main thread and the async list refresh.
     */
    private Object lock = new Object();
    private LockerProgressDialog emailDialog;
    private CountdownDialog countdownDialog;
    private AdController adManager;

    /**
     * Runs on the main thread for each foreground-package notification and decides whether the
     * overlay is shown, swapped for another app, or removed.
     */
    public void onEventMainThread(NamePair event) {
        if (disabled) {
            return;
        }

        refreshLockList();

        // The cover view and its listeners are built only once and reused for every lock.
        // Exceptions thrown while building are caught and ignored.
        if (lockView == null) {
            try {
                LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                lockView = (RelativeLayout) inflater.inflate(R.layout.layout_app_lock_cover_view, null);
                lockView.setFocusableInTouchMode(true);
                AdView bannerAdView = (AdView) lockView.findViewById(R.id.bannerAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAdView.loadAd(adRequest);
                // The native ad controller wraps the same cover view through LockAdView and gets a
                // refresh interval of 5 * 60 * 1000 = 300000. The banner is loaded separately with
                // its own AdRequest.
                adManager = new AdController(
                        new LockAdView(lockView, "",
                                "ca-app-pub-0000000000000000/0000000000",
                                2, "",
                                false));
                adManager.setRefreshInterval(5 * 60 * 1000);

                rootLayout = (LinearLayout) lockView.findViewById(R.id.layout_root);
                footerLayout = (LinearLayout) lockView.findViewById(R.id.lock_tv_footer_content1);
                appInfoLayout = (LinearLayout) lockView.findViewById(R.id.layout_app_info);
                // Tapping the "more" control reveals the retrieve panel. Tapping that panel hides
                // it again and then either starts the password mail, if an address is saved, or
                // asks for an address first.
                lockView.findViewById(R.id.layout_app_lock_cover_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findLockView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                    }
                });
                findLockView(R.id.layout_retrieve).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findLockView(R.id.layout_retrieve).setVisibility(View.GONE);
                        String emailAddr = prefs.getString(R.string.pref_key_lock_emailaddr);
                        if (!StringUtils.isEmpty(emailAddr)) {
                            // Handled by onEventMainThread(ViewHolder), which sends the mail and
                            // opens the progress dialog.
                            EventBus.getDefault().post(new ViewHolder(v));
                        } else {
                            EmailSetDialog dialog = new EmailSetDialog(app);
                            dialog.setmMode(EmailSetDialog.EmailDialogMode.COVER_VIEW);
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//系统Dialog的window需要设定window的type
                            dialog.setCanceledOnTouchOutside(true);
                            // The dialog needs focus and a visible soft keyboard so the address
                            // can be typed over the overlay.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        }
                    }
                });

                // A tap anywhere on the cover closes an open retrieve panel.
                findLockView(R.id.layout_coverView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (findLockView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                            findLockView(R.id.layout_retrieve).setVisibility(View.GONE);
                        }
                    }
                });
                applyFonts();
            } catch (Exception ex) {
            }
        }

        // 1: number lock, 2: pattern lock
        if (LockerSettings.MODE_NUMBER == settings.mode) {
            // The lock widget is rebuilt for the current mode on every notification, so a mode
            // changed through LockSettingsChangedEvent takes effect on the next app switch.
            setupNumberLock();
        } else if (LockerSettings.MODE_PATTERN == settings.mode) {
            setupPatternLock();
        }

        // Window parameters are created once and reused: a full-screen, translucent, phone-type
        // overlay window.
        if (lockLayoutParams == null) {
            lockLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
        }

        boolean inLockList;
        synchronized (lock) {
            // The membership test is done under the lock because the list may be replaced at the
            // same time.
            inLockList = lockedPackages.contains(event.first);
        }

        // sameLock means this package's overlay is already up; isLocked means some overlay is
        // attached.
        boolean sameLock = lastLockedPackage.equals(event.first);
        boolean isLocked = !lastLockedPackage.isEmpty();

        Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.first + ". hasLocked = " + sameLock);
        if (inLockList) {
            if (sameLock) {
                // nothing need to be done
            } else {
                // When switching between two locked apps, the old overlay is removed before the
                // new one is attached, so the single cover view is never added twice.
                if (isLocked) hideLock();
                showAppInfo(event.first);

                // Landscape places the footer and lock widget side by side. With sides of 1920 and
                // 1080, the footer and container each get 960 px wide, the container is 864 px
                // high and the dot text is 860 px wide.
                if (DensityUtil.isScreenLandscap()) {
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams footParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                    footParams.width = longSide / 2;
                    footerLayout.setLayoutParams(footParams);

                    LayoutParams containerParams = lockContainer.getLayoutParams();
                    containerParams.width = longSide / 2;
                    containerParams.height = shortSide * 4 / 5;
                    lockContainer.setLayoutParams(containerParams);
                    if (passwordDotText != null) {
                        passwordDotText.setWidth(footParams.width - 100);
                    }
                } else {
                    // Portrait stacks them at full width, with the container 272 dp high and the
                    // dot text 200 dp wide.
                    try {
                        rootLayout.setOrientation(LinearLayout.VERTICAL);
                        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout.LayoutParams footParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                        footParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        footParams.topMargin = 0;
                        footerLayout.setLayoutParams(footParams);

                        LayoutParams containerParams = lockContainer.getLayoutParams();
                        containerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        containerParams.height = DensityUtil.dp2Px(272);
                        lockContainer.setLayoutParams(containerParams);
                        if (passwordDotText != null) {
                            passwordDotText.setWidth(DensityUtil.dp2Px(200));
                        }
                    } catch (Exception e) {

                    }
                }

                ((TextView) findLockView(R.id.tv_menu_findPassWord)).setText(ResourceUtil.getString(R.string.retrieve_password));

                // Attaching the view and recording the package together keeps lastLockedPackage in
                // step with what WindowManager shows.
                windowManager.addView(lockView, lockLayoutParams);
                lastLockedPackage = event.first;
            }
        } else {
            // Switching to an unlisted package removes any attached overlay.
            if (isLocked) {
                hideLock();
            }
        }
    }

    /**
     * Registers with the EventBus first, so the instance receives package, list, settings and mail
     * events from creation on. Screen sides and lock settings are read once here.
     */
    private LockScreen() {
        EventBus.getDefault().register(this);
        app = ApplicationEx.getInstance();
        windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        settings = new LockerSettings(app);
        prefs = new LockerPrefs(ApplicationEx.getInstance());
    }

    /**
     * Double-checked creation: only the first caller that finds no instance builds and registers
     * the singleton.
     */
    public static LockScreen getInstance() {
        if (instance == null) {
            synchronized (LockScreen.class) {
                if (instance == null) {
                    instance = new LockScreen();
                }
            }
        }
        return instance;
    }

    private void refreshLockList() {
        synchronized (lock) {
            lockedPackages = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * Runs on an EventBus async thread, which is why refreshLockList takes the lock.
     */
    public void onEventAsync(LockListChangedEvent event) {
        refreshLockList();
    }

    /**
     * Reloads settings so the next lock uses the new mode, secret and keypad options.
     */
    public void onEventMainThread(LockSettingsChangedEvent event) {
        settings = new LockerSettings(app);
    }

    public void onEventMainThread(ScreenOffEvent event) {
    }

    /**
     * Falls back to the launcher icon and the app's own name when either the icon or the label
     * cannot be resolved. In both cases the top and bottom info rows are filled.
     */
    private void showAppInfo(String packageName) {
        Drawable appIcon = PackageUtils.getPackageIcon(packageName);
        String appName = PackageUtils.getNameByPackage(packageName);
        if (appIcon != null && !StringUtils.isEmpty(appName)) {
            ((ImageView) ViewFinder.get(lockView, R.id.iv_app_icon)).setImageDrawable(appIcon);
            ((ImageView) ViewFinder.get(lockView, R.id.iv_app_icon_bottom)).setImageDrawable(appIcon);
            ((TextView) ViewFinder.get(lockView, R.id.tv_app_name)).setText(appName);
            ((TextView) ViewFinder.get(lockView, R.id.tv_app_name_bottom)).setText(appName);
        } else {
            ((ImageView) ViewFinder.get(lockView, R.id.iv_app_icon)).setImageResource(R.drawable.ic_launcher);
            ((ImageView) ViewFinder.get(lockView, R.id.iv_app_icon_bottom)).setImageResource(R.drawable.ic_launcher);
            ((TextView) ViewFinder.get(lockView, R.id.tv_app_name)).setText(R.string.app_name);
            ((TextView) ViewFinder.get(lockView, R.id.tv_app_name_bottom)).setText(R.string.app_name);
        }
    }

    private void hideLockIfShown() {
        if (!lastLockedPackage.isEmpty()) {
            hideLock();
        }
    }

    /**
     * Detaches the overlay and resets the per-lock state. Callers first make sure it is attached
     * (lastLockedPackage non-empty), as hideLockIfShown and the NamePair handler do.
     */
    private void hideLock() {
        windowManager.removeViewImmediate(lockView);
        // Uses the same threshold as onWrongAttempt, which is where countdownDialog is created.
        if (failedAttempts > 3) {
            countdownDialog.dismiss();
        }
        // The public lastLockTime records when the overlay last closed.
        lastLockTime = System.currentTimeMillis();

        if (passwordView != null) {
            passwordView.clearPassword();
        }

        lastLockedPackage = "";
        failedAttempts = 0;
    }

    private View findLockView(int id) {
        return lockView.findViewById(id);
    }

    /**
     * Replaces the container's content with a fresh 3x3 pattern view and hides any number-lock
     * widgets left from an earlier mode.
     */
    private void setupPatternLock() {
        lockContainer = (ViewGroup) findLockView(R.id.lock_lionlockview);
        if (lockContainer == null) {
        }
        if (passwordDotText != null) {
            passwordDotText.setText("");
            passwordDotText.clearAnimation();
            passwordDotText.setVisibility(View.GONE);
        }
        if (passwordView != null) {
            passwordView.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(app);
        lockContainer.removeAllViews();
        layoutInflater.inflate(R.layout.view_lock_pattern_applock, lockContainer, true);

        patternView = (PatternView) lockContainer.findViewById(R.id.passwordPatternView);
        patternView.setSize(3);
        patternView.setVisibility(View.VISIBLE);
        patternView.setOnPatternListener(new PatternListener());
        patternView.clearPattern();
        lockView.setOnKeyListener(this);
    }

    /**
     * Inflates the keypad into the container, applies the keypad options from settings, and starts
     * with an empty password and empty dot text.
     */
    private void setupNumberLock() {
        if (patternView != null)
            patternView.setVisibility(View.GONE);
        lockContainer = (ViewGroup) findLockView(R.id.lock_lionlockview);

        LayoutInflater layoutInflater = LayoutInflater.from(app);
        lockContainer.removeAllViews();
        layoutInflater.inflate(R.layout.view_lock_number, lockContainer, true);

        passwordView = (PasswordView) lockContainer.findViewById(R.id.passwordView);

        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);

        passwordDotText = (PasswordDotText) findLockView(R.id.tv_password);
        passwordDotText.setTextColor(app.getResources().getColor(R.color.white));
        passwordView.setTactileFeedbackEnabled(settings.tactileFeedback);
        passwordView.setSwitchButtons(settings.switchButtons);
        passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
        passwordView.setVisibility(View.VISIBLE);
        passwordListener = new PasswordListener();
        passwordView.setListener(passwordListener);
        passwordView.setPassword("");
        passwordDotText.setText("");
        passwordDotText.setVisibility(View.VISIBLE);
        passwordView.clearPassword();
        lockView.setOnKeyListener(this);
    }

    /**
     * Counts the wrong entry. From the fourth one on, each entry opens a new countdown dialog
     * whose time grows with the count.
     */
    private void onWrongAttempt() {
        failedAttempts++;
        if (failedAttempts > 3) {
            int delay = getLockDelay();
            CountdownDialog dialog = countdownDialog = new CountdownDialog(app);
            String title = app.getResources().getString(R.string.illegal_access_warning);
            String details = String.format(
                    app.getResources().getString(R.string.illegal_access_countdown_message),
                    failedAttempts,
                    delay);
            dialog.setTitle(title);
            dialog.setContent(details);
            dialog.setCountdownTime(delay);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
            if (passwordView != null) {
                passwordView.setPassword("");
            }
        }
    }

    /**
     * Grows by 2 per attempt after the third and is capped at 15. For example, 4 attempts give 5,
     * 5 give 7 and 9 give 15; 10 would give 17 but yields 15.
     */
    private int getLockDelay() {
        return Math.min(1 * 15, (failedAttempts - 3) * 2 + 3);
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded() {

        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }
    }

    private class PasswordListener implements PasswordView.OnPasswordListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onNumberButton(String str) {
            // Every keypress previews the entry, and the fourth digit triggers the check, which
            // clears the keypad whether it succeeds or fails.
            if (str.length() > 0) {
                previewPassword(str);
                passwordDotText.setTextColor(app.getResources().getColor(R.color.text_first_level_color));
            }
            if (str.length() == 4) {
                checkPassword();
            }
            // The preview is redone through TaskScheduler.runOnUiThread from the keypad's current
            // password, which the check may have cleared.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    previewPassword(passwordView.getPassword());
                }
            });
        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {

        }

        /**
         * Backspace, short or long, only refreshes the preview from the keypad's current password.
         */
        @Override
        public void onBackButton() {
            previewPassword(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            previewPassword(passwordView.getPassword());
        }
    }

    private void goHome() {
        MemoryUtils.goHomeLauncher();
    }

    /**
     * On key-up, Back closes an open retrieve panel and returns false. Otherwise it sends the user
     * to the home launcher and falls through to return true, as every other key and action does.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (findLockView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                        findLockView(R.id.layout_retrieve).setVisibility(View.GONE);
                        return false;
                    }
                    goHome();
                }

            default:
                return true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    /**
     * Shows at most the first 4 characters, which matches the length that triggers checkPassword.
     */
    private void previewPassword(String tempPassword) {
        if (tempPassword.length() > 4) {
            tempPassword = tempPassword.substring(0, 4);
        }
        passwordDotText.setText(tempPassword);
    }

    /**
     * Hands the ad title, call-to-action and both app-name views to FontManager for the app font.
     */
    private void applyFonts() {
        FontManager.setFontTypeTransation(lockView,
                new int[]{
                        R.id.nativeAdTitle,
                        R.id.nativeAdCallToAction,
                        R.id.tv_app_name_bottom,
                        R.id.tv_app_name});
    }


    /**
     * Compares the keypad entry with the stored password. On success it stores the unlock time
     * under pref_key_powerclean_unlocktime and hides the overlay. On failure it turns the dots
     * red, records an illegal access for the locked package and counts the attempt.
     */
    private void checkPassword() {
        String tempPwd = passwordView.getPassword();
        if (tempPwd.equals(settings.password)) {
            long time_now = System.currentTimeMillis();
            LockerPrefs prefs = new LockerPrefs(app);
            prefs.put(R.string.pref_key_powerclean_unlocktime, time_now);
            prefs.apply();
            passwordView.clearPassword();
            hideLockIfShown();
        } else {
            passwordDotText.setTextColor(app.getResources().getColor(R.color.patch_err));
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            passwordView.clearPassword();
            IllegalAccessDao.addIllegalAccessInfo(lastLockedPackage);
            onWrongAttempt();
        }
    }

    /**
     * Handles outcomes the same way as checkPassword. On failure the pattern is shown as wrong
     * with input disabled, and after 1000 it is re-enabled and cleared.
     */
    private void checkPattern() {
        if (patternView.getPatternString().equals(settings.pattern)) {
            long time_now = System.currentTimeMillis();
            LockerPrefs prefs = new LockerPrefs(app);
            prefs.put(R.string.pref_key_powerclean_unlocktime, time_now);
            prefs.apply();
            patternView.clearPattern();
            hideLockIfShown();
        } else {
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    patternView.enableInput();
                    patternView.clearPattern();
                }
            });

            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            IllegalAccessDao.addIllegalAccessInfo(lastLockedPackage);
            onWrongAttempt();
        }
    }

    /**
     * Reports the mail result only while a progress dialog exists. The address is masked before
     * display, and the dialog closes after 3000.
     */
    public void onEventMainThread(StateHolder stateHolder) {
        if (emailDialog != null) {
            String emailAddress = prefs.getString(R.string.pref_key_lock_emailaddr);
            String[] emailArr = emailAddress.split("@");
            // Local parts longer than 3 keep all but their last 2 characters, so "abcdefg@host"
            // becomes "abcde***@host". Shorter ones are fully starred, so "abc@host" becomes
            // "***@host". The stored address must contain "@" for emailArr[1] to exist.
            if (emailArr[0].length() > 3) {
                emailAddress = emailArr[0].substring(0, emailArr[0].length() - 2) + "***@" + emailArr[1];
            } else {
                char[] mask = new char[emailArr[0].length()];
                Arrays.fill(mask, '*');
                emailAddress = new String(mask) + "@" + emailArr[1];
            }
            emailDialog.setDialogEmail(String.format(ResourceUtil.getString(R.string.send_password_suc_tips), emailAddress));

            // Only SUCCCESS shows success; every other state shows failure.
            if (State.SUCCCESS == stateHolder.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_SUCCESS);
            } else if (State.HANGON == stateHolder.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else if (State.UNCONNECTED == stateHolder.state) {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            } else {
                emailDialog.showStatus(LockerProgressDialog.STATE_FAIL);
            }
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                @Override
                public void run() {
                    if (emailDialog != null) {
                        emailDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Starts the mail by calling EmailPasswordListener directly, then opens the progress dialog as
     * a system alert window to wait for the StateHolder result.
     */
    public void onEventMainThread(ViewHolder holder) {
        EmailPasswordListener listener = new EmailPasswordListener();
        listener.onClick(holder.view);
        emailDialog = new LockerProgressDialog(app);
        emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//系统Dialog的window需要设定window的type
        emailDialog.setCanceledOnTouchOutside(true);
        emailDialog.show();
    }

    /**
     * Mails the secret for the current mode. Pattern mode renders the pattern to an image at size
     * 360 and sends the file only if it exists; number mode sends the password text.
     */
    private class EmailPasswordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String emailAddr = prefs.getString(R.string.pref_key_lock_emailaddr);

            if (settings.mode == LockerSettings.MODE_PATTERN) {
                String pattern = settings.pattern;
                String imagePath = LockerImageHelper.createImageForEmail(ApplicationEx.getInstance(), pattern.toCharArray(), 360);
                File imageFile = new File(imagePath);
                if (imageFile.exists() && imageFile.isFile()) {
                    LockerMailer.sendEmail(emailAddr, imageFile);
                }
            } else {
                LockerMailer.sendEmail(emailAddr, settings.password);
            }

        }
    }

    /**
     * Native ad settings for the cover view: zero paddings and margins, the large locker layout
     * for Facebook ads, and manual refresh through adManager.
     */
    private class LockAdView extends NativeAdConfig {
        public LockAdView(View rootView, String textAdId, String imgAdId, int adType, String facebookId, boolean fullSizeAd) {
            super(rootView, textAdId, imgAdId, adType, facebookId, fullSizeAd);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        /**
         * Once an ad is shown, the app info moves from the top row to the bottom row, leaving room
         * for the ad.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            findLockView(R.id.layout_app_info).setVisibility(View.GONE);
            findLockView(R.id.layout_app_info_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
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

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }
    }
}
