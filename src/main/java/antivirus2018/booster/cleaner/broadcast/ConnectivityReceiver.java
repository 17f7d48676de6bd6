package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.manager.NotificationHelper;

/**
 * When the broadcast's network is connected and the active network type is 1 (wifi), sends the
 * Wi-Fi check notification for a network whose BSSID has not been checked yet.
 */
public class ConnectivityReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The active network is read before the action check, so this query runs for every
        // broadcast received.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int currentNetType = NetworkUtil.getNetWorkType(networkInfo);
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The detailed state must be CONNECTED and isConnected must be true.
            if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                if (wifiNetworkInfo.isConnected()) {
                    //net works connected
                    if (currentNetType == ConnectivityManager.TYPE_WIFI) {
                        // wifi
                        String bssid = wifiManager.getConnectionInfo().getBSSID();
                        AppLog.d("wifi", "bssid: " + bssid);
                        if (!AppScanCache.getInstance().isCheckedWifi(bssid))
                            NotificationHelper.getInstance().sendWifiSecurityCheckNotification(wifiManager.getConnectionInfo().getSSID());
                    }

                }
            }
        }
    }
}
