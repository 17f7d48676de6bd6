// Replacement for the lock-screen library's preferences: one SharedPreferences file whose keys are
// string resources (R.string.pref_key_*). put*/putString collect changes until apply().
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockerPrefs {
    static final String FILE_NAME = "locker_prefs";
    /** Application context of the first LockerPrefs, for the library's helpers that take none. */
    static Context appContext;

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public LockerPrefs(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == null) {
            appContext = this.context;
        }
        prefs = this.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private String key(int keyResId) {
        return context.getString(keyResId);
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public String getString(int keyResId) {
        return prefs.getString(key(keyResId), "");
    }

    public int getInt(int keyResId, int defValue) {
        return prefs.getInt(key(keyResId), defValue);
    }

    public boolean getBoolean(int keyResId, boolean defValue) {
        return prefs.getBoolean(key(keyResId), defValue);
    }

    public LockerPrefs putString(int keyResId, String value) {
        editor().putString(key(keyResId), value);
        return this;
    }

    public LockerPrefs put(int keyResId, int value) {
        editor().putInt(key(keyResId), value);
        return this;
    }

    public LockerPrefs put(int keyResId, long value) {
        editor().putLong(key(keyResId), value);
        return this;
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
