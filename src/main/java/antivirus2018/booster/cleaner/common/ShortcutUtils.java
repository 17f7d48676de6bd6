/*
 * Builds a launcher install-shortcut broadcast whose shortcut opens a given activity of this app
 * with a given label and icon. It also records in SettingsStore that a shortcut was requested.
 */
package antivirus2018.booster.cleaner.common;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.SettingsStore;

public class ShortcutUtils {


    public static void createShortcut(String shortcutName, String activityClassName, int logoResId, String parentType) {
        // The flag is set before the broadcast is sent, so it is true whether or not any launcher
        // acts on it.
        SettingsStore.setBoolean("shortcut_create", true);
        final String action = "com.android.launcher.action.INSTALL_SHORTCUT";
        Intent shortEnter = new Intent(action);
        shortEnter.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        // Asks the launcher not to add a second copy when a shortcut with this name already
        // exists.
        shortEnter.putExtra("duplicate", false);
        ComponentName componentName = new ComponentName(ApplicationEx.getInstance().getPackageName(), activityClassName);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setComponent(componentName);
        // A null or empty parentType adds no extra to the launch intent.
        if (!StringUtils.isEmpty(parentType)) {
            shortcutIntent.putExtra("parent_type", parentType);
        }
        shortEnter.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                shortcutIntent);
        // The icon resource must load as a BitmapDrawable. Any other drawable type makes this cast
        // throw.
        shortEnter.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) ResourceUtil.getDrawable(logoResId)).getBitmap());
        ApplicationEx.getInstance().sendBroadcast(shortEnter);

    }
}
