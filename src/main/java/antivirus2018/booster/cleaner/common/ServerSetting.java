// The one setting naming the app's server, read by every server call (the replaced libraries' and
// the app's): key "server_base_url" in the app's preferences (ApplicationEx.getGlobalSettingPreference),
// defaulting to the string resource server_base_url, which points at the replacement server on this
// machine.
// The paths are the ones ReplacementServer (stubs/server) answers.
package antivirus2018.booster.cleaner.common;

import android.content.Context;

import antivirus2018.booster.cleaner.app.ApplicationEx;

import com.avasto.antivirus.R;

public class ServerSetting {
    public static final String KEY = "server_base_url";

    public static final String PATH_CONFIG = "/config";
    public static final String PATH_REPORT_RETENTION = "/report/retention";
    public static final String PATH_REPORT_ACTIVITY = "/report/activity";
    public static final String PATH_SCAN_UPLOAD = "/scan/upload";
    public static final String PATH_UPDATE = "/update";
    public static final String PATH_CLOUD_SCAN = "/cloudscan";

    public static String baseUrl(Context context) {
        String url = ((ApplicationEx) context.getApplicationContext()).getGlobalSettingPreference()
                .getString(KEY, context.getString(R.string.server_base_url));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String url(Context context, String path) {
        return baseUrl(context) + path;
    }
}
