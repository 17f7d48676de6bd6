package antivirus2018.booster.cleaner.callback;

import antivirus2018.booster.cleaner.model.pojo.TrafficStats2;

/**
 * Callback that receives the updated TrafficStats2 from whoever holds the listener.
 */
public interface DataUpdateListener {
    void updateData(TrafficStats2 trafficStats);
}
