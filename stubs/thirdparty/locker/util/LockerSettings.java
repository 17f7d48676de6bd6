// Replacement for the lock-screen library's settings: reads the lock mode, PIN, pattern and keypad
// flags from the LockerPrefs file where the app's LockSettings stores them.
package thirdparty.locker.util;

import android.content.Context;

import com.avasto.antivirus.R;

public class LockerSettings {
    public static final int MODE_NUMBER = 1;
    public static final int MODE_PATTERN = 2;

    /** 1: number lock, 2: pattern lock. */
    public int mode;
    public String password;
    public String pattern;
    public boolean tactileFeedback;
    public boolean switchButtons;

    public LockerSettings(Context context) {
        LockerPrefs prefs = new LockerPrefs(context);
        mode = prefs.getInt(R.string.pref_key_lock_mode, MODE_NUMBER);
        password = prefs.getString(R.string.pref_key_lock_password);
        pattern = prefs.getString(R.string.pref_key_lock_pattern);
        tactileFeedback = prefs.getBoolean(R.string.pref_key_lock_tactile_feedback, true);
        switchButtons = prefs.getBoolean(R.string.pref_key_lock_switch_buttons, false);
    }
}
