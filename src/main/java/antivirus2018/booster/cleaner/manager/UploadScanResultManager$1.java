package antivirus2018.booster.cleaner.manager;

import android.util.Log;

import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.dao.RiskAppHashDao;

import b.ab;

import java.io.IOException;

/**
 * Response callback for the scan-result upload request.
 */
final class UploadScanResultManager$1 implements b.f {

    @Override
    public void onFailure(b.e call, IOException e) {
        AppLog.e("UploadScanResultManager", (new StringBuilder("send fail.")).append(e.getMessage().toString())
                .toString());
    }

    @Override
    public void onResponse(b.e call, ab response) throws IOException  {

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
            b.r headers = response.headers();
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
