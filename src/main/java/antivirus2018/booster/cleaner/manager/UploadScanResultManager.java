package antivirus2018.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ItemGroup;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import android.util.Log;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.model.dao.RiskAppHashDao;
import java.io.IOException;
import java.util.Iterator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * Its state is kept in static fields that the response callback and the app-info loader in this
 * package read and write.
 */
public class UploadScanResultManager {
    private static UploadScanResultManager sInstance;
    private static int scanCount;
    static com.c.a.a.a_2 packageParser;
    static List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
    static List<com.c.a.b.f> scanResults = new ArrayList<com.c.a.b.f>();
    private static boolean uploading = false;
    /**
     * Holds the day string of the last successful upload, written by the response callback.
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> pendingJsonResults = new ArrayList<JSONObject>();
    private static List<String> unusedAppNames = new ArrayList<String>();
    /**
     * After a successful upload response, these names are recorded through RiskAppHashDao.
     */
    static List<String> loadedAppNames = new ArrayList<String>();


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
        // Registration lets onEventMainThread receive ItemGroup events on the main thread.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(ItemGroup event) {
    }

    private static void clearPendingData() {
    }

    public static void initAndUpLoad() {
    }

    private static void prepareUpload() {
    }

    static void onAppInfoLoaded() {
    }

    static boolean checkResponse(String response) {
        return true;
    }

    /**
     * Response callback for the scan-result upload request.
     */
    static final class UploadResponseCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            AppLog.e("UploadScanResultManager", (new StringBuilder("send fail.")).append(e.getMessage().toString())
                    .toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException  {

            // The body is read once, before the status check, so it is logged and passed to
            // checkResponse whether or not the request succeeded.
            String body = response.body().string();
            Log.d("UploadScanResultManager", (new StringBuilder("response is: ")).append(body).toString());
            UploadScanResultManager.checkResponse(body);

            if (response.isSuccessful()){
                // Only a successful response stores today's date, both in the static field and under
                // "day_of_virus_upload", and marks loadedAppNames as loaded.
                UploadScanResultManager.lastUploadDay= DateUtil.getDateStringForToday();
                SettingsStore.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
                Log.d("UploadScanResultManager", "send request successfully.");
                Headers headers = response.headers();
                int i =0;
                while (i< headers.size()){
                    Log.d("UploadScanResultManager", (new StringBuilder()).append(headers.name(i)).append(": ").append(headers.value(i)).toString());
                    i++;
                }
                for(String appName : UploadScanResultManager.loadedAppNames) {
                    RiskAppHashDao.addLoadedApp(appName);
                }
            }else {
                Log.d("UploadScanResultManager", "fail from onResponse.");
            }
        }
    }

    static final class AppInfoLoader implements Runnable {

        @Override
        public void run() {
            // Fills packageInfos and rebuilds scanResults while holding the packageInfos lock.
            // onAppInfoLoaded runs after the lock is released.
            synchronized(UploadScanResultManager.packageInfos){
                AppLog.d("UploadScanResultManager", "start load app info");
                // addAll appends. packageInfos is not cleared here, unlike scanResults.
                UploadScanResultManager.packageInfos.addAll(AppScanCache.getInstance().getPackageListToScan(true));
                UploadScanResultManager.scanResults.clear();


                PackageInfo info;
                com.c.a.b.f pkgInfo = null;
                for (Iterator iterator = UploadScanResultManager.packageInfos.iterator(); iterator.hasNext();) {
                    info = (PackageInfo) iterator.next();
                    try {
                        // Entries without application info are skipped, and so are entries that throw
                        // while parsing.
                        if ((info == null) || (info.applicationInfo == null)) {
                            continue;
                        }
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
