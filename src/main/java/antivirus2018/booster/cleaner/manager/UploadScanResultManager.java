/*
 * Uploads per-app verdicts from the cloud scan engine once a day, leaving out APK hashes the
 * server has already accepted. initAndUpLoad checks the stored day and the uploading flag, ensures
 * an engine exists, clears the static lists and runs AppInfoLoader through TaskScheduler. The
 * loader fills packageInfos and scanResults, then onAppInfoLoaded builds the JSON via
 * prepareUpload and posts it with OkHttp. UploadResponseCallback, on a successful HTTP status,
 * stores the day and records sentHashes. All state is static and shared between these steps; the
 * instance exists to receive ItemGroup events.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ItemGroup;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Log;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BasicParams;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.model.dao.RiskAppHashDao;
import java.io.IOException;
import java.util.Iterator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import antivirus2018.booster.cleaner.common.ServerSetting;
import antivirus2018.booster.cleaner.task.TaskScheduler;

public class UploadScanResultManager {
    private static UploadScanResultManager sInstance;
    /**
     * Number of ItemGroup events since the process started; it is sent as "scan_count" and never
     * persisted.
     */
    private static int scanCount;
    /**
     * Replaced by the engine of each finished scan. initAndUpLoad builds one only when this is
     * still null.
     */
    static com.c.a.a.CloudScanEngine packageParser;
    static List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
    /**
     * Filled by AppInfoLoader and handed to cacheCheck in prepareUpload.
     */
    static List<com.c.a.b.PkgInfo> scanResults = new ArrayList<com.c.a.b.PkgInfo>();
    /**
     * Stops overlapping runs. onAppInfoLoaded clears it once a request is enqueued or skipped,
     * before any response arrives.
     */
    private static boolean uploading = false;
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * In-memory copy of the last accepted day. initAndUpLoad reloads it from SettingsStore, using
     * this value as the default.
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> pendingJsonResults = new ArrayList<JSONObject>();
    /**
     * Hashes the server accepted earlier, loaded from RiskAppHashDao and used to skip apps in
     * prepareUpload.
     */
    private static List<String> uploadedHashes = new ArrayList<String>();
    /**
     * After a successful upload response, these hashes are recorded through RiskAppHashDao.
     */
    static List<String> sentHashes = new ArrayList<String>();


    public static UploadScanResultManager getInstance() {
        AppLog.i("UploadScanResultManager","getInstance.");
        if (sInstance == null) {
            synchronized (UploadScanResultManager.class) {
                if (sInstance == null) {
                    sInstance = new UploadScanResultManager();
                }
            }
        }
        return sInstance;
    }

    private UploadScanResultManager() {
        AppLog.i("UploadScanResultManager","UploadScanResultManager constructed.");
        // Registration routes ItemGroup events here, and it happens only once getInstance has been
        // called.
        EventBus.getDefault().register(this);
    }

    /**
     * A virus scan finished: its engine, whose verdict cache the scan filled, serves the next upload.
     */
    public void onEventMainThread(ItemGroup event) {
        // The "MainThread" suffix makes EventBus deliver this on the main thread.
        scanCount++;
        packageParser = event.scanner;
        AppLog.d("UploadScanResultManager", "scan finished, scans so far: " + scanCount);
    }

    private static void clearPendingData() {
        // packageInfos is locked because AppInfoLoader fills it under the same lock on a worker
        // thread.
        synchronized (packageInfos) {
            packageInfos.clear();
        }
        pendingJsonResults.clear();
        uploadedHashes.clear();
        sentHashes.clear();
    }

    /**
     * The daily upload (alarm type 256): once a day, one run at a time. The day is stored when the
     * server takes the upload, so a failed one is tried again on the next alarm.
     */
    public static void initAndUpLoad() {
        lastUploadDay = SettingsStore.getString("day_of_virus_upload", lastUploadDay);
        // The run is skipped when today's date string equals the stored day; any other stored
        // value lets it proceed.
        if (uploading || DateUtil.getDateStringForToday().equals(lastUploadDay)) {
            return;
        }
        uploading = true;
        if (packageParser == null) {
            packageParser = new com.c.a.a.CloudScanEngine.Builder().setContext(ApplicationEx.getInstance()).build();
        }
        clearPendingData();
        TaskScheduler.run(new AppInfoLoader());
    }

    /**
     * Turns each scanned app's cached verdict into a JSON result, leaving out the APK hashes that
     * the server took before.
     */
    private static void prepareUpload() {
        // Skips any app whose md5 is already accepted. Each app that makes it into the JSON also
        // has its md5 added to sentHashes. A JSONException drops only that one app.
        uploadedHashes.addAll(RiskAppHashDao.getRiskAppHashcodeUploadedList());
        for (com.c.a.b.PkgInfo app : packageParser.cacheCheck(scanResults).getList()) {
            if (uploadedHashes.contains(app.getMd5())) {
                continue;
            }
            com.c.a.b.PkgVerdict verdict = (com.c.a.b.PkgVerdict) app;
            try {
                pendingJsonResults.add(new JSONObject().put("pkg", verdict.getPackageName())
                        .put("md5", verdict.getMd5()).put("score", verdict.getScore())
                        .put("virus_name", verdict.getVirusNameInCloud()).put("category", verdict.getCategory()));
                sentHashes.add(verdict.getMd5());
            } catch (JSONException e) {
                AppLog.error(e);
            }
        }
    }

    static void onAppInfoLoaded() {
        prepareUpload();
        if (pendingJsonResults.isEmpty()) {
            AppLog.d("UploadScanResultManager", "nothing new to upload");
        } else {
            // The body is the base "scan_result" params plus scan_count and the apps array. If a
            // put fails, the request is still sent with whatever the body holds.
            JSONObject body = BasicParams.getBasicParam("scan_result");
            try {
                body.put("scan_count", scanCount).put("apps", new JSONArray(pendingJsonResults));
            } catch (JSONException e) {
                AppLog.error(e);
            }
            Request request = new Request.Builder()
                    .url(ServerSetting.url(ApplicationEx.getInstance(), ServerSetting.PATH_SCAN_UPLOAD))
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                    .build();
            // enqueue returns at once; OkHttp calls UploadResponseCallback on its own thread.
            client.newCall(request).enqueue(new UploadResponseCallback());
        }
        // Reached whether or not a request was sent. When nothing new was found the day is not
        // stored, so the next run repeats the check.
        uploading = false;
    }

    static boolean checkResponse(String response) {
        return true;
    }

    static final class UploadResponseCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            // A network failure is only logged and the day is left unchanged, so the next
            // initAndUpLoad retries.
            AppLog.e("UploadScanResultManager", (new StringBuilder("send fail.")).append(e.getMessage())
                    .toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException  {

            // string() reads the whole body; it can be read only once.
            String body = response.body().string();
            Log.d("UploadScanResultManager", (new StringBuilder("response is: ")).append(body).toString());
            UploadScanResultManager.checkResponse(body);

            if (response.isSuccessful()){
                // Only a successful response stores today's date, both in the static field and under
                // "day_of_virus_upload", and marks sentHashes as loaded.
                UploadScanResultManager.lastUploadDay= DateUtil.getDateStringForToday();
                SettingsStore.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
                Log.d("UploadScanResultManager", "send request successfully.");
                Headers headers = response.headers();
                int i =0;
                // Logs each response header as "name: value".
                while (i< headers.size()){
                    Log.d("UploadScanResultManager", (new StringBuilder()).append(headers.name(i)).append(": ").append(headers.value(i)).toString());
                    i++;
                }
                // Recording these hashes makes later prepareUpload calls skip the same APKs.
                for(String hash : UploadScanResultManager.sentHashes) {
                    RiskAppHashDao.addLoadedApp(hash);
                }
            }else {
                Log.d("UploadScanResultManager", "fail from onResponse.");
            }
        }
    }

    static final class AppInfoLoader implements Runnable {

        @Override
        public void run() {
            // The whole load runs under the packageInfos lock. onAppInfoLoaded is called only
            // after the lock is released.
            synchronized(UploadScanResultManager.packageInfos){
                AppLog.d("UploadScanResultManager", "start load app info");
                // addAll appends to the list that initAndUpLoad cleared through clearPendingData.
                UploadScanResultManager.packageInfos.addAll(AppScanCache.getInstance().getPackageListToScan(true));
                UploadScanResultManager.scanResults.clear();


                PackageInfo info;
                com.c.a.b.PkgInfo pkgInfo = null;
                for (Iterator iterator = UploadScanResultManager.packageInfos.iterator(); iterator.hasNext();) {
                    info = (PackageInfo) iterator.next();
                    try {
                        // Skips entries without ApplicationInfo. Any exception from
                        // populatePkgInfo drops only that package.
                        if ((info == null) || (info.applicationInfo == null)) {
                            continue;
                        }
                        // publicSourceDir is the path of the app's public APK, which the engine
                        // reads for that package.
                        pkgInfo = UploadScanResultManager.packageParser.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                        UploadScanResultManager.scanResults.add(pkgInfo);
                        continue;
                    } catch (Exception exception) {
                        continue;
                    }
                }
                AppLog.d("UploadScanResultManager", "end load app info");
            }

            UploadScanResultManager.onAppInfoLoaded();
        }
    }
}
