// Replacement for the battery statistics library: the app's answers that battery protection needs.
package com.batterystats.core;

import android.content.Context;

public interface BatteryProtectCallback {
    /** When true, entering power-save stops the background apps that used the battery recently. */
    boolean isBatteryProtectEnable();

    /** The package in front, which protection leaves running. */
    String getTopActivityWithoutCheckPermission(Context context);
}
