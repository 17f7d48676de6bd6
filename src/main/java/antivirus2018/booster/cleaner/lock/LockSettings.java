/*
 * Lays a password panel over the activity's content and checks a four-digit PIN or a 3x3 pattern
 * against the stored one, or takes a new one twice and saves it. The constructor adds the panel
 * hidden and moves the screen's input-type switch onto it. showPasswordView builds the input view
 * that inputType selects and shows the panel. Each finished entry goes to onEntry, which logs in,
 * keeps the first entry, saves a matching second one, or starts over. The static inputType and
 * inputChanged are shared by every instance, and hidePasswordView resets them before calling the
 * listener.
 */
package antivirus2018.booster.cleaner.lock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.model.event.LockSettingsChangedEvent;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * The app locker's password store and its password panel. The PIN or pattern, and which one is in
 * use, are kept in LockerPrefs, where the lock screen's LockerSettings reads them. The panel lies
 * over the locker screen: it logs in with the stored password, or takes a new one twice.
 */
public class LockSettings {

    /**
     * onEntry and showTitle treat SET_PASSWORD and CHANGE_PASSWORD alike: any mode other than
     * LOG_IN asks for a new password twice.
     */
    public enum PasswordMode {
        LOG_IN, SET_PASSWORD, CHANGE_PASSWORD
    }

    /**
     * DIGITS4 builds a PasswordView whose entry is submitted at four digits; PATTERN builds a
     * PatternView with a 3x3 grid.
     */
    public enum PasswordInputType {
        DIGITS4, PATTERN
    }

    /**
     * Called as the last step of hidePasswordView, so it runs after a successful log-in, after a
     * saved password, or on a direct hide.
     */
    public interface PasswordViewListener {
        void onPasswordViewHide();
    }

    /** Input type of the next password to set; follows the stored one after a log-in or hide. */
    public static PasswordInputType inputType = PasswordInputType.DIGITS4;
    /** Set once the first of the two entries of a new password is taken; false starts over. */
    public static boolean inputChanged = false;

    /**
     * A PIN is submitted as soon as its typed string reaches this length, without the OK button.
     */
    private static final int PIN_LENGTH = 4;

    private final Activity activity;
    private final PasswordViewListener listener;
    private final View panel;
    private final TextView titleText;
    private final PasswordDotText dotText;
    private final FrameLayout inputLayout;
    private final View switchButton;
    /**
     * At most one of the two input views is non-null, the one matching inputType at the last
     * showPasswordView.
     */
    private PasswordView passwordView;
    private PatternView patternView;
    private PasswordMode mode;
    /**
     * Null while waiting for the first entry of a new password; otherwise holds that entry until a
     * second one is compared with it.
     */
    private String firstEntry;

    public LockSettings(Activity activity, PasswordViewListener listener) {
        this.activity = activity;
        this.listener = listener;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated with content as parent but not attached, so content's layout params apply; it
        // is added explicitly below.
        panel = LayoutInflater.from(activity).inflate(R.layout.layout_lock_password_panel, content, false);
        panel.setVisibility(View.GONE);
        content.addView(panel);
        titleText = (TextView) panel.findViewById(R.id.tv_lock_panel_title);
        dotText = (PasswordDotText) panel.findViewById(R.id.tv_lock_panel_dots);
        inputLayout = (FrameLayout) panel.findViewById(R.id.layout_lock_panel_input);
        // The screen's input-type switch is moved onto the panel, which would cover it otherwise.
        switchButton = activity.findViewById(R.id.switch_input_panel_ripple);
        if (switchButton != null) {
            ((ViewGroup) switchButton.getParent()).removeView(switchButton);
            ((ViewGroup) panel.findViewById(R.id.layout_lock_panel_switch)).addView(switchButton);
            // Kept hidden until showPasswordView opens a mode other than LOG_IN.
            switchButton.setVisibility(View.GONE);
        }
        loadStoredInputType(activity);
    }

    /**
     * True only for pattern mode with a non-empty pattern or number mode with a non-empty PIN; a
     * value stored for the other mode is ignored.
     */
    public static boolean isPasswordStored(Context context) {
        LockerSettings settings = new LockerSettings(context);
        if (settings.mode == LockerSettings.MODE_PATTERN) {
            return settings.pattern.length() > 0;
        }
        return settings.mode == LockerSettings.MODE_NUMBER && settings.password.length() > 0;
    }

    /** Forgets the last unlock, so the lock screen's grace period starts anew. */
    public static void resetUnLockTime() {
        LockerPrefs prefs = new LockerPrefs(ApplicationEx.getInstance());
        prefs.put(R.string.pref_key_powerclean_unlocktime, 0L);
        prefs.apply();
    }

    /**
     * When nothing is stored, inputType keeps whatever it already holds.
     */
    private static void loadStoredInputType(Context context) {
        if (isPasswordStored(context)) {
            inputType = new LockerSettings(context).mode == LockerSettings.MODE_PATTERN
                    ? PasswordInputType.PATTERN : PasswordInputType.DIGITS4;
        }
    }

    public PasswordMode currentMode() {
        return mode;
    }

    /**
     * Rebuilds the input view on each call and always returns true.
     */
    public boolean showPasswordView(PasswordMode pwdMode) {
        mode = pwdMode;
        // With inputChanged set, the first entry survives a reshow, so the title asks for
        // confirmation and the next entry is compared with it.
        if (!inputChanged) {
            firstEntry = null;
        }
        if (mode == PasswordMode.LOG_IN) {
            // When logging in, the view follows the stored password's type, so the right kind of
            // input is offered.
            loadStoredInputType(activity);
        }
        inputLayout.removeAllViews();
        passwordView = null;
        patternView = null;
        if (inputType == PasswordInputType.DIGITS4) {
            passwordView = new PasswordView(activity);
            passwordView.setButtonTextColors(android.R.color.white);
            passwordView.setButtonBackgrounds(android.R.color.transparent);
            passwordView.setListener(new PinListener());
            inputLayout.addView(passwordView);
            dotText.setVisibility(View.VISIBLE);
        } else {
            patternView = new PatternView(activity);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternListener());
            inputLayout.addView(patternView);
            // INVISIBLE rather than GONE keeps the dot row's space, so the pattern grid sits where
            // the keypad did.
            dotText.setVisibility(View.INVISIBLE);
        }
        dotText.setText("");
        showTitle();
        if (switchButton != null) {
            // The switch to change input type is offered only while setting or changing a
            // password.
            switchButton.setVisibility(mode == PasswordMode.LOG_IN ? View.GONE : View.VISIBLE);
        }
        panel.setVisibility(View.VISIBLE);
        // Draws the panel above siblings added to content after it.
        panel.bringToFront();
        return true;
    }

    public void hidePasswordView() {
        panel.setVisibility(View.GONE);
        if (switchButton != null) {
            switchButton.setVisibility(View.GONE);
        }
        inputLayout.removeAllViews();
        mode = null;
        firstEntry = null;
        inputChanged = false;
        // After a new password is saved, this makes the next set-up start with the saved type.
        loadStoredInputType(activity);
        listener.onPasswordViewHide();
    }

    private void showTitle() {
        if (mode == PasswordMode.LOG_IN) {
            titleText.setText(R.string.lock_panel_title_login);
        } else {
            // Example: SET_PASSWORD shows the set title first, then the confirm title once onEntry
            // has kept the first entry.
            titleText.setText(firstEntry == null ? R.string.lock_panel_title_set : R.string.lock_panel_title_confirm);
        }
    }

    private void clearInput() {
        dotText.setText("");
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        if (patternView != null) {
            patternView.clearPattern();
        }
    }

    /**
     * Example: in SET_PASSWORD, entering 1234 keeps it as firstEntry; entering 1234 again saves
     * number mode with PIN 1234 and hides the panel; entering 1243 instead shows the mismatch
     * toast and asks for a first entry again.
     */
    private void onEntry(String entry) {
        if (mode == PasswordMode.LOG_IN) {
            LockerSettings settings = new LockerSettings(activity);
            // Any stored mode other than pattern is compared against the PIN value.
            String stored = settings.mode == LockerSettings.MODE_PATTERN ? settings.pattern : settings.password;
            if (entry.equals(stored)) {
                hidePasswordView();
            } else {
                Toast.makeText(activity, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
                // The panel stays open on a wrong entry, with the input emptied for another try.
                clearInput();
            }
        } else if (firstEntry == null) {
            firstEntry = entry;
            inputChanged = true;
            clearInput();
            showTitle();
        } else if (firstEntry.equals(entry)) {
            boolean digits = inputType == PasswordInputType.DIGITS4;
            LockerPrefs prefs = new LockerPrefs(activity);
            // Mode and value are written together, and the other type's old value is left, which
            // isPasswordStored then ignores.
            prefs.put(R.string.pref_key_lock_mode, digits ? LockerSettings.MODE_NUMBER : LockerSettings.MODE_PATTERN);
            prefs.putString(digits ? R.string.pref_key_lock_password : R.string.pref_key_lock_pattern, entry);
            prefs.apply();
            // Posted after the new values are handed to prefs, so subscribers are told of the
            // change.
            EventBus.getDefault().post(new LockSettingsChangedEvent());
            hidePasswordView();
        } else {
            Toast.makeText(activity, R.string.lock_panel_mismatch, Toast.LENGTH_SHORT).show();
            // Both are cleared so a reshow also starts from the first entry.
            firstEntry = null;
            inputChanged = false;
            clearInput();
            showTitle();
        }
    }

    private class PinListener implements PasswordView.OnPasswordListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNumberButton(String password) {
            dotText.setText(password);
            if (password.length() == PIN_LENGTH) {
                // On a failed log-in, clearInput empties both the view and the dots for the next
                // four digits.
                onEntry(password);
            }
        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onBackButton() {
            // After a deletion the dots are refreshed from the view's remaining digits.
            dotText.setText(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            // Only the dot text is cleared here.
            dotText.setText("");
        }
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
            // Each completed pattern is submitted as the view's string; it is compared and stored
            // in that form.
            onEntry(patternView.getPatternString());
        }
    }
}
