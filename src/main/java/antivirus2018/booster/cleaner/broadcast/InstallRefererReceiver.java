/*
 * Reads the Play Store install referrer broadcast, URL-decodes its referrer extra and splits it
 * into key=value pairs separated by &. The channel and sub_ch values are saved in SettingsStore,
 * the whole decoded referrer is saved alongside channel, and utm_source is only logged.
 */
package antivirus2018.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                // Pull out the referrer details
                if (intent.hasExtra("referrer")) {
                    String referrer = intent.getStringExtra("referrer");
                    AppLog.d("InstallRefererReceiver", "Install:" + referrer);
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                    // For example, utm_source=ads&channel=c1 logs source ads and stores channel c1
                    // together with the full decoded string. A pair with no = throws at items[1],
                    // and the empty catch then silently ends parsing, keeping any values already
                    // stored.
                    String[] list = referrer.split("&");
                    String source = "";
                    for (String item : list) {
                        String[] items = item.split("=");
                        if (items[0].equals("utm_source")) {
                            source = items[1];
                        } else if (items[0].equals("channel")) {
                            String channel = items[1];
                            SettingsStore.setString("channel", channel);
                            SettingsStore.setString("referrer", referrer);
                        } else if (items[0].equals("sub_ch")) {
                            String subCh = items[1];
                            SettingsStore.setString("sub_ch", subCh);
                        }
                    }
                    AppLog.d("InstallRefererReceiver", String.format("Install(%s)", source));
                }
            }
        } catch (Exception e) {
        }

    }
}
