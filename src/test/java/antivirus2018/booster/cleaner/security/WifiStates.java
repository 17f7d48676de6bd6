package antivirus2018.booster.cleaner.security;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi network the phone is on, as the system's WifiManager reports it. */
final class WifiStates {
    private WifiStates() {
    }

    static final int GATEWAY = ip(192, 168, 1, 1);

    /** An open network whose router is its DNS server. */
    static void connectOpen(String ssid, String bssid) {
        connect(ssid, bssid, "[ESS]", WifiConfiguration.KeyMgmt.NONE, GATEWAY);
    }

    /** A WPA2 network handing out the given DNS server. */
    static void connectWpa2(String ssid, String bssid, int dns) {
        connect(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", WifiConfiguration.KeyMgmt.WPA_PSK, dns);
    }

    private static void connect(String ssid, String bssid, String capabilities, int keyMgmt, int dns) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.BSSID = bssid;
        config.allowedKeyManagement.set(keyMgmt);
        int networkId = wifi.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2412);
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = GATEWAY;
        dhcp.ipAddress = ip(192, 168, 1, 23);
        dhcp.dns1 = dns;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** An IPv4 address as DhcpInfo holds it (first octet in the lowest byte). */
    static int ip(int a, int b, int c, int d) {
        return a | (b << 8) | (c << 16) | (d << 24);
    }
}
