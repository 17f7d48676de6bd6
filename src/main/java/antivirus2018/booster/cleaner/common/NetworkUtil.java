/*
 * Checks network state through ConnectivityManager and NetworkInfo.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * The active network's type (ConnectivityManager.TYPE_WIFI is 1, TYPE_MOBILE 0), or -1 when there is none.
     */
    public static int getNetWorkType(NetworkInfo info) {
        // A network that exists but is not connected counts as none and gives -1.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static String getNetWorkTypeName(Context context, int type) {
        // Checking the key first gives "" for unknown types instead of the null a missing key
        // would return.
        return NetworkTypeNames.names.containsKey(type) ? NetworkTypeNames.names.get(type) : "";
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
