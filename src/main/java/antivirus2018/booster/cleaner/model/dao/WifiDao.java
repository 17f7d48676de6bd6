/*
 * Remembers the Wi-Fi networks already checked, in the WifiInfo table keyed by BSSID. An add runs
 * through TaskScheduler.run: it deletes any row with that BSSID, saves the BSSID and SSID, and
 * then calls AppScanCache.notifyWifiInfoChanged so the cache hears of the change.
 */
package antivirus2018.booster.cleaner.model.dao;

import antivirus2018.booster.cleaner.manager.AppScanCache;
import antivirus2018.booster.cleaner.model.pojo.WifiInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class WifiDao {
  public static List<WifiInfo> getCheckedWifiList() {
    return new Select().from(WifiInfo.class).execute();
  }

  public static void addCheckedWifiInfo(final String bssid, final String ssid) {
    TaskScheduler.run(new Runnable() {
      @Override public void run() {
        // Removing first keeps one row per BSSID. Re-adding a network with a new SSID therefore
        // replaces its old name.
        removeCheckedWifiInfo(bssid);

        WifiInfo info = new WifiInfo();
        info.bssid = bssid;
        info.ssid = ssid;
        info.save();
        AppScanCache.getInstance().notifyWifiInfoChanged();
      }
    });
  }

  public static void removeCheckedWifiInfo(String bssid) {
    try {
      new Delete().from(WifiInfo.class).where("bssid=?", bssid).execute();
    } catch (Exception e) {
    }
  }
}
