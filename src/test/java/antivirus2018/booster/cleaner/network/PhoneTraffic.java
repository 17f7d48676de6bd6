package antivirus2018.booster.cleaner.network;

import android.net.TrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The phone's per-app byte counters: Robolectric's TrafficStats has setters for the device totals only and
 * answers -1 (unsupported) for every uid, so the tests give each uid's bytes here.
 */
@Implements(TrafficStats.class)
public class PhoneTraffic extends ShadowTrafficStats {
    private static final Map<Integer, long[]> uidBytes = new ConcurrentHashMap<>();

    /** The bytes the uid has received and sent since boot. */
    static void give(int uid, long rx, long tx) {
        uidBytes.put(uid, new long[]{rx, tx});
    }

    static void clear() {
        uidBytes.clear();
        restoreDefaults();
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] bytes = uidBytes.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
    }
}
