// Replacement for the battery statistics library: the class whose monitor guards creation of the
// battery singletons (BatteryStatsManager and the app's battery managers).
package com.batterystats.monitor;

public final class BatteryStatsLock {
    private BatteryStatsLock() {
    }
}
