// Replacement for the virus scan engine library: hashes each app's APK (MD5 of its bytes), keeps the
// verdicts in a local SQLite cache (a day long) and asks the server's cloud-scan for the rest, by a
// JSON POST of the hashes; the server's answers are cached.
package com.c.a.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.c.a.b.PkgVerdict;
import com.c.a.b.Region;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import antivirus2018.booster.cleaner.common.ServerSetting;

public class CloudScanEngine {
    private static final String TAG = "CloudScan";
    private static final long CACHE_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final Region region;
    private final String token;
    private final String deviceId;
    private final int verbose;
    private final OkHttpClient client;
    private final VerdictCache cache;

    private CloudScanEngine(Builder builder) {
        context = builder.context.getApplicationContext();
        region = builder.region;
        token = builder.token;
        deviceId = builder.deviceId;
        verbose = builder.verbose;
        client = new OkHttpClient.Builder()
                .connectTimeout(builder.connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(builder.socketTimeout, TimeUnit.MILLISECONDS)
                .build();
        cache = new VerdictCache(context);
    }

    public static class Builder {
        private Context context;
        private Region region = Region.INTL;
        private int connectionTimeout = 10000;
        private int socketTimeout = 10000;
        private String token = "";
        private String deviceId = "";
        private int verbose;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setConnectionTimeout(int millis) {
            this.connectionTimeout = millis;
            return this;
        }

        public Builder setSocketTimeout(int millis) {
            this.socketTimeout = millis;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setVerbose(int verbose) {
            this.verbose = verbose;
            return this;
        }

        public CloudScanEngine build() {
            return new CloudScanEngine(this);
        }
    }

    /** Reads the APK at apkPath and hashes its bytes. */
    public com.c.a.b.PkgInfo populatePkgInfo(String packageName, String apkPath) throws IOException {
        if (apkPath == null) {
            throw new FileNotFoundException("no APK path for " + packageName);
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(apkPath);
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest.digest()) {
            md5.append(String.format("%02x", b & 0xff));
        }
        log("hashed " + packageName + ": " + md5);
        return new com.c.a.b.PkgInfo(packageName, apkPath, md5.toString());
    }

    /** The cached verdict of each app; score -1 for those not in the cache. */
    public CloudScanResult cacheCheck(List<com.c.a.b.PkgInfo> apps) {
        List<com.c.a.b.PkgInfo> verdicts = new ArrayList<com.c.a.b.PkgInfo>();
        for (com.c.a.b.PkgInfo app : apps) {
            PkgVerdict verdict = cache.find(app);
            verdicts.add(verdict != null ? verdict : new PkgVerdict(app));
        }
        log("cache check: " + apps.size());
        return new CloudScanResult(true, verdicts);
    }

    /** Asks the server for the apps' verdicts; score -1 for those it has none for. */
    public CloudScanResult cloudScan(List<com.c.a.b.PkgInfo> apps) {
        List<com.c.a.b.PkgInfo> verdicts = new ArrayList<com.c.a.b.PkgInfo>();
        try {
            JSONArray list = new JSONArray();
            for (com.c.a.b.PkgInfo app : apps) {
                list.put(new JSONObject().put("pkg", app.getPackageName()).put("md5", app.getMd5()));
            }
            JSONObject body = new JSONObject().put("token", token).put("device_id", deviceId)
                    .put("region", region.name()).put("apps", list);
            Request request = new Request.Builder()
                    .url(ServerSetting.url(context, ServerSetting.PATH_CLOUD_SCAN))
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    log("cloud scan failed: HTTP " + response.code());
                    return unanswered(apps);
                }
                JSONObject results = new JSONObject(response.body().string()).getJSONObject("results");
                for (com.c.a.b.PkgInfo app : apps) {
                    JSONObject json = results.optJSONObject(app.getMd5());
                    PkgVerdict verdict = json != null ? PkgVerdict.fromJson(app, json) : new PkgVerdict(app);
                    if (verdict.getScore() >= 0) {
                        cache.put(verdict);
                    }
                    verdicts.add(verdict);
                }
            } finally {
                response.close();
            }
        } catch (IOException e) {
            log("cloud scan failed: " + e);
            return unanswered(apps);
        } catch (JSONException e) {
            log("cloud scan failed: " + e);
            return unanswered(apps);
        }
        log("cloud scan: " + apps.size());
        return new CloudScanResult(true, verdicts);
    }

    private static CloudScanResult unanswered(List<com.c.a.b.PkgInfo> apps) {
        List<com.c.a.b.PkgInfo> verdicts = new ArrayList<com.c.a.b.PkgInfo>();
        for (com.c.a.b.PkgInfo app : apps) {
            verdicts.add(new PkgVerdict(app));
        }
        return new CloudScanResult(false, verdicts);
    }

    private void log(String message) {
        if (verbose > 0) {
            Log.d(TAG, message);
        }
    }

    /** Verdicts by MD5, as the cloud's JSON, with the time they were stored. */
    private static final class VerdictCache extends SQLiteOpenHelper {
        VerdictCache(Context context) {
            super(context, "cloud_scan_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE verdicts (md5 TEXT PRIMARY KEY, verdict TEXT NOT NULL, time INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        synchronized PkgVerdict find(com.c.a.b.PkgInfo app) {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT verdict FROM verdicts WHERE md5 = ? AND time >= ?",
                    new String[] {app.getMd5(), String.valueOf(System.currentTimeMillis() - CACHE_MILLIS)});
            try {
                return cursor.moveToFirst() ? PkgVerdict.fromJson(app, new JSONObject(cursor.getString(0))) : null;
            } catch (JSONException e) {
                return null;
            } finally {
                cursor.close();
            }
        }

        synchronized void put(PkgVerdict verdict) throws JSONException {
            ContentValues values = new ContentValues();
            values.put("md5", verdict.getMd5());
            values.put("verdict", verdict.toJson().toString());
            values.put("time", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("verdicts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
