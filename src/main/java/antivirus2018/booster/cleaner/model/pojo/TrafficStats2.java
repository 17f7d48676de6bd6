package antivirus2018.booster.cleaner.model.pojo;

import java.util.ArrayList;

/**
 * duration starts at 1000 rather than 0, so it stays nonzero until setDuration changes it. samples
 * keep insertion order.
 */
public class TrafficStats2 {
    public long bytesDone = 0l;
    public long bytesTotal = 0l;
    public long duration = 1000l;
    public ArrayList<NamedTimeRange> samples = new ArrayList<NamedTimeRange>();

    public void setTotalBytes(long done, long total) {
        bytesDone = done;
        bytesTotal = total;
    }

    public void add(NamedTimeRange n) {
        samples.add(n);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
