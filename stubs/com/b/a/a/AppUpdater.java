// Replacement for the update-checker library: asks the server (GET /update) for the newest version,
// compares it with the installed versionCode, and update() opens its store page (market://, the web
// page when no store app is there) or its download URL.
package com.b.a.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appupdate.checker.model.UpdateInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import antivirus2018.booster.cleaner.common.ServerSetting;

public class AppUpdater {
    public interface UpdateListener {
        /** Called on the main thread; newVersionFound is false too when the server could not be asked. */
        void onUpdateChecked(AppUpdater checker, boolean newVersionFound);
    }

    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private volatile UpdateInfo updateInfo;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public void checkUpdate(final UpdateListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final int installedVersion;
        try {
            installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            listener.onUpdateChecked(this, false);
            return;
        }
        HttpUrl url = HttpUrl.get(ServerSetting.url(context, ServerSetting.PATH_UPDATE)).newBuilder()
                .addQueryParameter("pkg", context.getPackageName())
                .addQueryParameter("version_code", String.valueOf(installedVersion))
                .build();
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean found = false;
                try {
                    if (response.isSuccessful()) {
                        updateInfo = UpdateInfo.fromJson(new JSONObject(response.body().string()),
                                context.getPackageName());
                        found = updateInfo.getVersionCode() > installedVersion;
                    }
                } catch (JSONException e) {
                    found = false;
                } finally {
                    response.close();
                }
                report(found);
            }

            private void report(final boolean found) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateChecked(AppUpdater.this, found);
                    }
                });
            }
        });
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrl()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (!updateInfo.isGooglePlay()) {
                throw e;
            }
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
