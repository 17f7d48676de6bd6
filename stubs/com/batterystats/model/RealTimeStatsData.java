// Replacement for the battery statistics library: the battery's total power and drain over a period
// and each app's share of it, biggest first.
package com.batterystats.model;

import java.util.ArrayList;

public class RealTimeStatsData {
    public ArrayList<AppBatteryStat> appStats = new ArrayList<AppBatteryStat>();
    /** mW drawn from the battery. */
    public double totalPower;
    /** Percent of a full battery used per hour. */
    public double totalDrain;
    /** When these figures were taken, in epoch ms. */
    public long updateTime;
}
