package antivirus2018.booster.cleaner.callback;

import antivirus2018.booster.cleaner.model.pojo.TrafficSnapshot;

/**
 * Callback that receives the updated TrafficSnapshot from whoever holds the listener.
 */
public interface DataUpdateListener {
    void updateData(TrafficSnapshot trafficStats);
}
