/*
 * Caches two lookups for scanning: the set of Wi-Fi networks recorded as checked, keyed by BSSID,
 * and the list of installed packages to scan. The constructor subscribes to EventBus and the
 * app-close listener, then loads the Wi-Fi set on a background task. The package list is rebuilt
 * after 30 minutes or when a StringHolder or TextHolder event clears it. A TextHolder event also
 * deletes the stored security problem for the package named in its text. EventBus registration is
 * dropped when the app closes.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;
import antivirus2018.booster.cleaner.model.dao.WifiDao;
import antivirus2018.booster.cleaner.model.event.StringHolder;
import antivirus2018.booster.cleaner.model.event.TextHolder;
import antivirus2018.booster.cleaner.model.pojo.SecurityProblemInfo;
import antivirus2018.booster.cleaner.model.pojo.WifiInfo;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppScanCache implements ApplicationEx.AppCloseListener {
	
	/**
	 * Guarded by synchronizing on the map itself. It is only ever emptied and refilled as a whole
	 * by refreshCheckedWifi.
	 */
	private Map<String, WifiInfo> checkedWifiMap = new HashMap<String,WifiInfo>();
	
	private static AppScanCache instance = null;
	
	/**
	 * Guarded, together with packageListTime, by the AppScanCache.class lock, which getInstance
	 * also takes.
	 */
	private ArrayList<PackageInfo> installedPackages;
	private long packageListTime;
	
	public static AppScanCache getInstance() {
		if (instance == null) {
			synchronized (AppScanCache.class) {
				if (instance == null) {
					instance = new AppScanCache();
				}
			}
		}
		return instance;
	}
	
	private AppScanCache() {
		// EventBus calls the onEventAsync handlers below on its own background threads, so they
		// can run alongside any caller of getPackageListToScan.
		EventBus.getDefault().register(this);
		ApplicationEx.getInstance().addListener(this);
		
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				
				refreshCheckedWifi();
			}
		});
	}
	
	public void notifyWifiInfoChanged() {
		TaskScheduler.run(new Runnable() {
			
			@Override
			public void run() {
				refreshCheckedWifi();
			}
		});
	}
	
	public boolean isCheckedWifi(String bssid) {
		synchronized (checkedWifiMap) {
			return checkedWifiMap.containsKey(bssid);
		}
	}
	
	/**
	 * Rebuilds the list when there is none, when the caller passes false, or when the list is at
	 * least 1800000 ms (30 minutes) old. For example, a list built at 10:00 is reused at 10:29 but
	 * rebuilt at 10:30.
	 */
	public ArrayList<PackageInfo> getPackageListToScan(boolean cacheAvailable) {
		synchronized (AppScanCache.class) {
			if (installedPackages == null || !cacheAvailable 
					|| System.currentTimeMillis() - packageListTime >= 1800000L) {
				installedPackages = (ArrayList<PackageInfo>) PackageUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
				packageListTime = System.currentTimeMillis();
			}
			
			// The clone is shallow: callers may add or remove entries freely, but the PackageInfo
			// objects are shared with the cache.
			return (ArrayList<PackageInfo>) installedPackages.clone();
		}
	}
	
	private void clearPackageCache() {
		synchronized (AppScanCache.class) {
			installedPackages = null;
			packageListTime = 0l;
		}
	}
	
	private void removeProblemForPackage(String packageName) {
		// Only packageName is set on the record passed to the DAO.
		SecurityProblemInfo pInfo = new SecurityProblemInfo();
		pInfo.packageName = packageName;
		SecurityProblemDao.removeProblemInfo(pInfo, false);
	}
	
	private void refreshCheckedWifi() {
		// The DAO query runs outside the lock, so isCheckedWifi is not blocked while it runs.
		// Readers also lock, so they see either the old set or the complete new one.
		List<WifiInfo> wifiInfoList = WifiDao.getCheckedWifiList();
				  
		synchronized (checkedWifiMap) {
			checkedWifiMap.clear();
			for(WifiInfo info : wifiInfoList) {
				// If two entries share a BSSID, the later one replaces the earlier.
				checkedWifiMap.put(info.bssid, info);
			}
		}
	}
	
	public void onEventAsync(StringHolder holder) {
		clearPackageCache();
	}
	
	public void onEventAsync(TextHolder holder) {
		clearPackageCache();
		// The event's text is used as the package name.
		removeProblemForPackage(holder.text);
	}
	
	@Override
	public void onAppClose() {
		EventBus.getDefault().unregister(this);
	}
	

}
