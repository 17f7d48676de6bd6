// Replacement for the battery statistics library: told on the UI thread when the battery drains fast.
package com.batterystats.monitor;

import com.batterystats.model.BatteryDrainInfo;

public interface BatteryUsageListener {
    void onBatteryDrainFast(BatteryDrainInfo info);
}
