/*
 * Keeps a cached list of apps that can be boosted, taken from MemoryCleaner. The list is refreshed
 * on a background task when asked, when it is empty, or when it is older than 30 minutes.
 * Refreshed results reach the listener on the UI thread, and cached results arrive directly on the
 * caller's thread. It also builds a list of recommended apps for the app locker: launchable, not
 * yet locked, not this app or a few system packages, and listed in
 * AppFilterList.recommendedLockerApps.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.AppFilterList;
import antivirus2018.booster.cleaner.model.dao.LockerAppDao;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BoostAppManager {

	private static BoostAppManager instance = null;
	private Context context;
	/**
	 * Starts at 0, so the age test passes on the first call as well.
	 */
	private long lastUpdateTime;

	public BoostAppManager() {
		context = ApplicationEx.getInstance();
	}

	public static BoostAppManager getInstance() {
		if (instance == null) {
			synchronized (BoostAppManager.class) {
				if (instance == null) {
					instance = new BoostAppManager();
				}
			}

		}
		return instance;
	}

	public void getShouldBoostAppList(boolean needUpdate, final ResultListener listener) {
		// 3 * 60 * 10 * 1000 = 1,800,000 ms, which is 30 minutes.
		if (needUpdate || shouldBoostAppList.size() == 0 || System.currentTimeMillis() - lastUpdateTime > 3 * 60 * 10 * 1000) {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					ArrayList<ConfigItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);
					// Guards the list so a clone is never taken while the list is being cleared
					// and refilled.
					synchronized (shouldBoostAppList) {
						shouldBoostAppList.clear();
						shouldBoostAppList.addAll(list);
						lastUpdateTime = System.currentTimeMillis();
						if (listener != null) {
							TaskScheduler.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This clone is made later on the UI thread, after the lock
									// above has been released, so it takes the lock again.
									synchronized (shouldBoostAppList) {
										listener.OnResultListener(shouldBoostAppList.clone());
									}
								}
							});
						}
					}
				}
			});
		} else {
			if (listener != null) {
				synchronized (shouldBoostAppList) {
                    // On the cached path the listener runs right away, on the calling thread.
                    listener.OnResultListener(shouldBoostAppList.clone());
				}
			}
		}
	}
	
	private ArrayList<ConfigItem> shouldBoostAppList = new ArrayList<ConfigItem>();	
	private int resultFlag = 0;

	public void getShouldAppLockerList(boolean needUpdate, final ResultListener listener) {
		if (needUpdate) {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					// A new list is assigned before scanning, so getmLockerApps returns an empty
					// list until the scan ends.
					mLockerApps = new ArrayList<String>();
					List<String> recommendedApps = new ArrayList<String>();
					Set<String> seenPackages = new HashSet<String>();
					List<PackageInfo> packageInfoList = InstalledAppManager.getInstance().getPackageInfoList(false);
					List<String> lockerAppList = LockerAppDao.getLockerAppList();
					for (int i = 0; i < packageInfoList.size(); i++) {
						PackageInfo packageInfo = packageInfoList.get(i);
						String packageName = packageInfo.packageName;
						// Only packages with a launch intent, meaning apps a user can open, are
						// considered.
						if (context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) {

							if (!packageInfo.packageName.equals(context.getPackageName()) &&
									!lockerAppList.contains(packageName) &&
									!packageName.equals("com.android.systemui") &&
									!packageName.equals("com.android.dialer") &&
									!packageName.equals("com.android.settings") &&
									!packageName.equals("com.android.packageinstaller")) {
								// seenPackages ensures each package name is considered only once, even
								// if it appears more than once in packageInfoList.
								if (!seenPackages.contains(packageName)) {
									// Only packages on the recommended list are kept, so other
									// apps that pass the filters are left out.
									if (AppFilterList.recommendedLockerApps.contains(packageName)) {
										recommendedApps.add(packageName);
									}
									seenPackages.add(packageName);
								}
							}
						}
					}
					mLockerApps.addAll(recommendedApps);
					if (listener != null) {
						TaskScheduler.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.OnResultListener(mLockerApps.clone());
							}
						});
					}
				}
			});
		} else {
			if (listener != null) {
				// Depends on an earlier call with needUpdate true having built mLockerApps.
				listener.OnResultListener(mLockerApps.clone());
			}
		}
	}

	public List<String> getmLockerApps() {
		return mLockerApps;
	}

	private ArrayList<String> mLockerApps = null;

	/**
	 * data is a clone of the ArrayList, so the listener may keep it without sharing the manager's
	 * list.
	 */
	public interface ResultListener {
		void OnResultListener(Object data);
	}
}
