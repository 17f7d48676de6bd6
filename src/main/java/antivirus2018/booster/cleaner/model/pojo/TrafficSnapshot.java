/*
 * Mutable snapshot of total received and sent byte counts plus per-app samples. Samples are
 * appended in call order, and duration stays 1000 unless setDuration changes it.
 */
package antivirus2018.booster.cleaner.model.pojo;

import java.util.ArrayList;

public class TrafficSnapshot {
    public long totalRxBytes = 0l;
    public long totalTxBytes = 0l;
    public long duration = 1000l;
    public ArrayList<AppTraffic> samples = new ArrayList<AppTraffic>();

    public void setTotalBytes(long rx, long tx) {
        totalRxBytes = rx;
        totalTxBytes = tx;
    }

    public void add(AppTraffic app) {
        samples.add(app);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
