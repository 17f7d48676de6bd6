/*
 * Fetches server configuration by POSTing a JSON body, with OkHttp, to the config address that
 * ServerSetting builds. loading allows one request at a time: sendUpdateRequestPost sets it before
 * enqueuing, and ConfigResponseHandler clears it after the callback has run. The caller's
 * ConfigCallback gets (true, null) on error or (false, body) on a 200 response. The callback runs
 * on an OkHttp worker thread, not the main thread.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import antivirus2018.booster.cleaner.app.ApplicationEx;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;


public class ServerConfigUtil {

    /**
     * Package-private so that ConfigResponseHandler can reset it when a request finishes.
     */
    static AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * One client is shared by all requests, so they reuse its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface ConfigCallback {
        public void onDataUpdated(boolean hasError, String data);
    }

    /**
     * A null callback is allowed; the result is then dropped.
     */
    static void notifyError(ServerConfigUtil.ConfigCallback callback) {
        if (callback != null) {
            callback.onDataUpdated(true, null);
        }
    }

    static void notifyData(ServerConfigUtil.ConfigCallback callback, String data) {
        if (callback != null) {
            callback.onDataUpdated(false, data);
        }
    }


    /**
     * Only android_id, client_version, api_level and timezone come from the device. The other
     * fields are fixed literals. A JSONException stops the filling at that key, and the partial
     * object is still sent.
     */
    private static JSONObject buildConfigRequest() {
        JSONObject request = new JSONObject();
        try {
            String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String timeZone = getTimeZoneId();
            String versionCode = getAppVersionCode(ApplicationEx.getInstance());
            request.put("android_id", androidId);
            request.put("userId", "1");
            request.put("ch", "test_ch");
            request.put("sub_ch", "test_sub_ch");
            request.put("client_version", versionCode);
            request.put("os_version", "1.1.1");
            request.put("api_level", Build.VERSION.SDK_INT);
            request.put("timezone", timeZone);
            request.put("type", "update_controller");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the versionCode as decimal text, so 42 becomes "42". Returns null if the package is
     * not found, and putting a null removes "client_version" from the request.
     */
    private static String getAppVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionCode = null;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Posts the config request; a request already under way makes this a no-op.
     */
    public static void sendUpdateRequestPost(final ConfigCallback callback) {
        // compareAndSet checks and sets the flag in one atomic step, so two threads calling at
        // once cannot both get past it.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        Request request = new Request.Builder()
                .url(ServerSetting.url(ApplicationEx.getInstance(), ServerSetting.PATH_CONFIG))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), buildConfigRequest().toString()))
                .build();
        // enqueue returns at once, and the response arrives later through ConfigResponseHandler.
        client.newCall(request).enqueue(new ConfigResponseHandler(callback));
    }

}
