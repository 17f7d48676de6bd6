// Replacement for the battery statistics library: receives each real-time update on the UI thread.
package com.batterystats.monitor;

import com.batterystats.model.RealTimeStatsData;

public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(RealTimeStatsData data);
}
