/*
 * Builds the JSON object of device and app fields that server requests share, and works out the
 * app's distribution channel for it. getBasicParam fills in the caller's type, the package name,
 * the Android ID, a fixed "ver" of 1, the OS version, the channel and the API level. getChannel
 * uses the stored setting first, then the manifest meta-data entry, and falls back to a default.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicParams {

    /**
     * A JSONException on any put is only printed. The caller still gets the object with the fields
     * added before the failure, and the result is never null.
     */
    public static JSONObject getBasicParam(String type){
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("type",type);
            paramObject.put("pkg_name", ApplicationEx.getInstance().getPackageName());
            paramObject.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            paramObject.put("ver", 1);
            paramObject.put("os_ver", DensityUtil.getOSVersion());
            paramObject.put("ch", getChannel(ApplicationEx.getInstance()));
            paramObject.put("api_level", android.os.Build.VERSION.SDK_INT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramObject;
    }

    /**
     * The manifest is read only when the SettingsStore "channel" value is empty. It reads the
     * "channel" meta-data string of the package named by ctx. The value found there is not written
     * back to the store.
     */
    public static String getChannel(Context ctx){
        String ch = SettingsStore.getString("channel","");

        if ("".equals(ch)) {
            String channelStr = "channel";
            try {
                ApplicationInfo appInfo = ctx
                        .getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(),
                                PackageManager.GET_META_DATA);
                // If the package has no meta-data block, ch stays empty and the code below returns
                // googleplay.
                if (appInfo.metaData != null) {
                    ch = appInfo.metaData.getString(channelStr);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the package is not found, ch keeps its empty value, which also ends in
                // googleplay.
                e.printStackTrace();
            }
        }

        // a missing, empty or "null" channel falls back to googleplay
        String channel = "";
        // Any value other than null, the empty string and the literal "null" is kept. For example
        // "store" stays "store" and "null" becomes "googleplay".
        if (ch != null && !channel.equals(ch) && !"".equals(ch)) {
            if ("null".equals(ch)) {
                channel = "googleplay";
            } else {
                channel = ch;
            }
        } else {
            channel = "googleplay";
        }
        return channel;
    }
}
