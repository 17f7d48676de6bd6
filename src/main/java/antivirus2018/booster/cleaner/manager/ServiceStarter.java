/*
 * Starts the app's background services by numeric id, each only if it is not already running. A
 * service counts as running when ActivityManager lists one in the process named after this package
 * whose class name matches the id's entry in serviceClassNames. The switch then maps the id to the
 * Intent that starts it.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import antivirus2018.booster.cleaner.service.ForegroundToolBarService;
import antivirus2018.booster.cleaner.service.LionWorkService;

import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

public class ServiceStarter {
	
	public static final int SERVICE_BOOST = 1;
	public static final int SERVICE_FG_TOOL_BAR = 2;
	public static final int SERVICE_ANTIVIRUS = 3;

	/**
	 * Keys must match the switch cases below; startAllServiceIfNeed walks these keys.
	 */
	private static SparseArray<String> serviceClassNames = new SparseArray<String>(){
		{
			put(ServiceStarter.SERVICE_BOOST, LionWorkService.class.getName());
			put(ServiceStarter.SERVICE_FG_TOOL_BAR, ForegroundToolBarService.class.getName());
			put(ServiceStarter.SERVICE_ANTIVIRUS, RemoteService.class.getName());
		}
	};
	
	/**
	 * Passes no extras and ignores each call's result.
	 */
	public static void startAllServiceIfNeed(Context ctx) {
		for (int i = 0; i < serviceClassNames.size(); i++) {
			startServiceIfNeed(ctx, serviceClassNames.keyAt(i), 
					null);
		}
	}
	
	public static boolean startServiceIfNeed(Context ctx, int serviceType, Map<String, String> extras) {
		return startServiceIfNeed(ctx, serviceType, extras, true);
	}
	
	/**
	 * Returns whether the service was already running, not whether it was started. With needStart
	 * false it only checks. An unknown id looks up "", matches nothing, returns false and starts
	 * nothing, because the switch leaves intent null.
	 */
	public static boolean startServiceIfNeed(Context ctx, int serviceType, Map<String, String> extras, 
			boolean needStart) {
		
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		
		String className = serviceClassNames.get(serviceType, "");
		
		boolean serviceRunning = false;
		for (ActivityManager.RunningServiceInfo runningService : runningServices) {
			
			// Only services in the process named exactly after the package match; one running in a
			// separately named process counts as not running.
			if (runningService.process.equals(ctx.getPackageName())
					&& runningService.service.getClassName().equals(className)) {
				serviceRunning = true;
				break;
			}
		}
		
		if (!serviceRunning) {
			if (needStart) { 
				Intent intent = null;
				switch(serviceType) {
				case SERVICE_BOOST:
					intent = new Intent(ctx, LionWorkService.class);
					break;
				case SERVICE_FG_TOOL_BAR:
					intent = new Intent(ctx, ForegroundToolBarService.class);
					break;
				case SERVICE_ANTIVIRUS:
					intent = new Intent(ctx, RemoteService.class);
					break;
				}
				
				if(intent != null) {
					if(extras != null) {
						for(Map.Entry<String, String> extra : extras.entrySet()) {
							intent.putExtra(extra.getKey(), extra.getValue());
						}
					}
					ctx.startService(intent);
				}
			}
		}
		
		return serviceRunning;
	}
}
