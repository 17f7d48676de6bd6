/*
 * Turns connectivity-change broadcasts into NetworkItem events on the default EventBus. It first
 * reads the active network type and the current Wi-Fi SSID. It then maps the detailed state of the
 * broadcast's NetworkInfo to an event tag.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.common.NetworkUtil;
import antivirus2018.booster.cleaner.model.event.NetworkItem;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=connectivityManager.getActiveNetworkInfo();
        int netWorkState = NetworkUtil.getNetWorkType(info);
        WifiManager wifi= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID is read and passed through NetworkStatusActivity.extractSSIDString for every
        // broadcast, before the action is checked.
        String ssid = wifi.getConnectionInfo().getSSID();
        ssid = NetworkStatusActivity.extractSSIDString(ssid);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState state = networkInfo.getDetailedState();
            // Only CONNECTED carries the SSID, network type and NetworkInfo. OBTAINING_IPADDR
            // posts nothing, while SCANNING and CONNECTING post bare tags with null and 0. Every
            // other state posts default with only the network type.
            switch (state) {
                case CONNECTED:
                    de.greenrobot.event.EventBus.getDefault().post(new NetworkItem("connected", ssid, netWorkState, networkInfo));
                    break;
                case OBTAINING_IPADDR:
                    break;
                case SCANNING:
                    de.greenrobot.event.EventBus.getDefault().post(new NetworkItem("scaning", null, 0, null));
                    break;
                case CONNECTING:
                    de.greenrobot.event.EventBus.getDefault().post(new NetworkItem("connecting", null, 0, null));
                    break;
                default:
                    de.greenrobot.event.EventBus.getDefault().post(new NetworkItem("default", null, netWorkState, null));
            }

        }
    }
}
