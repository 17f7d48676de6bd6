/*
 * Maps ConnectivityManager type constants to display names. NetworkUtil.getNetWorkTypeName returns
 * an empty string for any type not put here, -1 included.
 */
package antivirus2018.booster.cleaner.common;

import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the network types that NetworkUtil.getNetWorkType gives.
 */
public class NetworkTypeNames {
    public static final Map<Integer, String> names = new HashMap<Integer, String>();

    static {
        names.put(ConnectivityManager.TYPE_WIFI, "Wi-Fi");
        names.put(ConnectivityManager.TYPE_MOBILE, "Mobile");
        names.put(ConnectivityManager.TYPE_ETHERNET, "Ethernet");
    }
}
