/*
 * Lists running apps that may be stopped and stops them, reporting progress through CleanCallback.
 * getCanCleanList takes the running processes from ProcessUtils and reduces sub-process names to
 * their package name. It drops whitelisted and duplicate packages and, optionally, packages
 * without an icon and label. doMemoryClean restarts every listed package back to back on a worker
 * task. It then spaces the per-app callbacks on the UI thread by a fixed interval, so progress is
 * shown one app at a time.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.ActivityManager;
import android.graphics.drawable.Drawable;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.packages.PackageLists;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryCleaner implements ApplicationEx.AppCloseListener {
	
	private static volatile MemoryCleaner instance = null;
	
	private ApplicationEx app;
	
	private MemoryCleaner() {
		app = ApplicationEx.getInstance();
	}
	
	public static MemoryCleaner getInstance() {
		if (instance == null) {
			synchronized (MemoryCleaner.class) {
				if (instance == null) {
					instance = new MemoryCleaner();
				}
			}
		}
		return instance;
	}
	
	/**
	 * A package counts only if both an icon and a non-empty label resolve for it.
	 */
	private boolean isCleanablePackage(String packageName) {
		
		Drawable icon = PackageUtils.getPackageIcon(packageName, false);
		
		if (icon != null && !StringUtils.isEmpty(PackageUtils.getNameByPackage(packageName, false))) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * The loop runs from the end so that remove(j) never shifts an entry not yet visited. Names
	 * are rewritten in place: "com.x:remote" becomes "com.x", and if "com.x" was already kept from
	 * a later position, this entry is removed. The entry kept for each package is therefore the
	 * last one in the list.
	 */
	public ArrayList<ConfigItem> getCanCleanList(boolean filterList, boolean useAppInfo) {
		ArrayList<ConfigItem> appList = ProcessUtils.getRunningAppList(true);
		
		// With filterList false the whitelist is empty and excludes nothing.
		List<String> whiteList = filterList ? PackageLists.allPackages : new ArrayList<String>();
		
		Set<String> processSet = new HashSet<String>();
		for (int j = appList.size() - 1; j >= 0; j--) {
			ConfigItem item = appList.get(j);
			
			String name = item.name;
			
			if (name.contains(":")) {
				String[] nameArray = name.split(":");
				name = nameArray[0];
				item.name = name;
			}
			
			if (whiteList.contains(name) 
					|| processSet.contains(name)
					|| (useAppInfo && !isCleanablePackage(name))) {
				appList.remove(j);
				continue;
			}
			
			processSet.add(name);
		}
		
		return appList;
	}
	
	/**
	 * The k-th onClean is scheduled at interval × k, and onCleanFinish one step after the last.
	 * Example: interval 200 and three apps give onClean at 0, 200 and 400, and onCleanFinish at
	 * 600, in TaskScheduler's delay units.
	 */
	public void doMemoryClean(final CleanCallback callback, 
			final ArrayList<ConfigItem> appList, final long interval) {
		
		TaskScheduler.run(new Runnable() {

			@Override
			public void run() {
				
				if (callback != null) {
					TaskScheduler.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							callback.onCleanStart();
						}
						
					});
				}
				
				AtomicInteger counter = new AtomicInteger(0);
				ActivityManager activityManager = (ActivityManager) 
						app.getSystemService(ApplicationEx.ACTIVITY_SERVICE);
				
				for (final ConfigItem item : appList) {
					// Packages are restarted without any delay; only the callbacks below are
					// spread out in time.
					activityManager.restartPackage(item.name);
					
					if (callback != null) {
						TaskScheduler.scheduleTaskOnUiThread(interval * counter.getAndIncrement(), new Runnable() {

							@Override
							public void run() {
								
								callback.onClean(item.name, item.time);
							}
						});
					}
				}
				
				if (callback != null) {
					TaskScheduler.scheduleTaskOnUiThread(interval * counter.getAndIncrement(), new Runnable() {

						@Override
						public void run() {
							
							callback.onCleanFinish();
						}
					});
				}
				
			}
		});
	}

	@Override
	public void onAppClose() {
		
	}
	
	/**
	 * All three methods are invoked on the UI thread through TaskScheduler.
	 */
	public interface CleanCallback {
		
		public void onCleanStart();
		
		public void onClean(String pkg, long time);
		
		public void onCleanFinish();
	}
}
