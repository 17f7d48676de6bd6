// Replacement for the battery statistics library: one app's share of the battery use.
package com.batterystats.model;

public class AppBatteryStat {
    public String packageName;
    /** The app's label. */
    public String name;
    /** Foreground time in ms over the period, which the share is taken from. */
    public long value;
    /** Share of the period's foreground time, 0 to 1. */
    public double percent;
    /** The share of the total power, in mW. */
    public double power;
    /** The share of the total drain, in percent of a full battery per hour. */
    public double drain;
}
