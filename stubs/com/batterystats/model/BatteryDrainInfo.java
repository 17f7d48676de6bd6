// Replacement for the battery statistics library: what is said when the battery drains fast.
package com.batterystats.model;

public class BatteryDrainInfo {
    /** Package of the app using the most battery at the time. */
    public String details;
}
