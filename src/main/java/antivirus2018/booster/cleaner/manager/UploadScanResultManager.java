package antivirus2018.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.ItemGroup;

import java.util.ArrayList;
import java.util.List;

import event.EventBus;

import org.json.JSONObject;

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
}
