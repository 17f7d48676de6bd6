/*
 * Watches the battery through a broadcast receiver that the private constructor registers on the
 * application context, so the first getInstance call starts monitoring. Each battery broadcast
 * updates the charging flag and the voltage. On the first broadcast after a switch into charging,
 * it picks between launching QuickChargingActivity and calling showNote, based on settings,
 * whether a launcher is in front, and the screen and cover state. The last charge state is kept in
 * SettingsStore under "lastChargeStatus" and read back on each broadcast. Each broadcast also
 * records the percent and time at which the current AC, USB or not-charging state began.
 */
package antivirus2018.booster.cleaner.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;

import antivirus2018.booster.cleaner.activity.QuickChargingActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BatteryChargeManager {
	public static String TAG = "BatteryChangeManager";

	/**
	 * 0 means not charging and 1 means charging or full. It is reloaded from SettingsStore at the
	 * start of every battery broadcast, so the stored value is the real source.
	 */
	private int lastChargeStatus;
	private final BroadcastReceiver receiver;
	private Context context;
	private static BatteryChargeManager instance = null;

	long acChargeLevel = -1;
	long dischargeLevel = -1;
	long usbChargeLevel = -1;

	long acChargeTime = -1;
	long dischargeTime = -1;
	long usbChargeTime = -1;

	private final int statusFlag = 150000;

	/**
	 * True for CHARGING and FULL, false for every other status. isCharging exposes it.
	 */
	private boolean charging = false;

	private BatteryChargeManager() {
		lastChargeStatus = 0;

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean statusCharging = false;
				final String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					ApplicationEx boostApplication = ApplicationEx.getInstance();

					// The stored value is written at the end of the first switch below. The launch
					// logic therefore sees the state left by the previous broadcast.
					lastChargeStatus = SettingsStore.getInt("lastChargeStatus", 0);
					int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

					voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

					switch (batteryStatus) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
					case BatteryManager.BATTERY_STATUS_FULL:
						charging = true;
						// Runs once per plug-in. For example, stored 0 and then a CHARGING
						// broadcast arrives: this block runs and stores 1. Later CHARGING or FULL
						// broadcasts skip it until some other status stores 0 again.
						if (lastChargeStatus == 0) {
							boolean shouldShow = SettingsStore.getBoolean("quick_charging", true);
							// homePackages is only filled here, so isHome returns false until the
							// first switch into charging.
							homePackages = queryHomePackages();
							boolean shouldShowNote = true;
							PackageManager packageManager = context.getPackageManager();
							boolean isInstalled = false;
							try {
								// getPackageInfo throws when the package is not installed, and the
								// catch then leaves isInstalled false.
								packageManager.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
								isInstalled = true;
							} catch (Exception e) {
								isInstalled = false;
							}

							if (isInstalled == true || SettingsStore.getBoolean("boost_charging_note", false)) {
								shouldShowNote = false;
							}
							AppLog.d(TAG, "shouldShowNote: " + shouldShowNote + " isHome:" + isHome() + " screenLocked:"
									+ ScreenStateManager.getInstance().isScreenLocked() + " isCoverOpen:"
									+ ScreenStateManager.getInstance().isCoverOpen());

							// && binds tighter than ||. This branch is taken when no launcher is
							// in front and the screen is unlocked, or whenever the cover is
							// closed. The else branch is taken on the home screen or a locked
							// screen with the cover open.
							if (!isHome() && !ScreenStateManager.getInstance().isScreenLocked()
									|| !ScreenStateManager.getInstance().isCoverOpen()) {
								if (!shouldShow && shouldShowNote) {
									showNote(boostApplication, context);
								}
							} else {
								AppLog.d(TAG, "shouldShow: " + shouldShow);
								if (shouldShow) {
									try {
										// The activity starts only when both "quick_charging"
										// (default true) and "quick_charging_enable" (default
										// false) are set.
										if (SettingsStore.getBoolean("quick_charging_enable", false)) {
											Intent quickChargingIntent = new Intent();
											// NEW_TASK is required because the receiver's context
											// is not an activity.
											quickChargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											quickChargingIntent.setClass(context, QuickChargingActivity.class);
											context.startActivity(quickChargingIntent);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (shouldShowNote)
										showNote(boostApplication, context);
								}
							}
						}
						SettingsStore.setInt("lastChargeStatus", 1);

						break;
					default:
						charging = false;
						SettingsStore.setInt("lastChargeStatus", 0);

					}

					final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
					// Converts the raw level to a percentage of the scale. For example, level 45
					// with scale 100 gives 45, and level 90 with scale 200 also gives 45.
					final int percent = (level * 100) / scale;

					long time = System.currentTimeMillis();

					// Each *ChargeLevel and *ChargeTime pair holds the percent and time from the
					// first broadcast of the current state, and -1 while in another state. A
					// missing status extra defaults to BATTERY_STATUS_UNKNOWN.
					switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						// The discharge start is cleared here, while the AC and USB start values
						// are handled by the plug switch below.
						dischargeLevel = -1;
						statusCharging = true;
						break;

					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						acChargeLevel = -1;
						// Only the first NOT_CHARGING broadcast records the start. Later ones keep
						// the earlier percent and time.
						if (dischargeLevel == -1) {
							dischargeLevel = percent;
							dischargeTime = time;
						}
						usbChargeLevel = -1;

						break;

					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
					// FULL sets charging to true above but clears all start values here.
					// statusCharging stays false for it.
					case BatteryManager.BATTERY_STATUS_FULL:
						acChargeLevel = -1;
						dischargeLevel = -1;
						usbChargeLevel = -1;
						break;
					}

					if (statusCharging) {

						// A missing plug extra defaults to BATTERY_PLUGGED_AC.
						// BATTERY_PLUGGED_WIRELESS is counted as USB.
						switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)) {
						case BatteryManager.BATTERY_PLUGGED_AC:
							// Keeps the values from the start of the AC session. For example,
							// plugged in at 40% at time t, then a broadcast at 45% still leaves 40
							// and t.
							if (acChargeLevel == -1) {
								acChargeLevel = percent;
								acChargeTime = time;
							}
							dischargeLevel = -1;
							usbChargeLevel = -1;
							break;
						case BatteryManager.BATTERY_PLUGGED_USB:
						case BatteryManager.BATTERY_PLUGGED_WIRELESS:
							acChargeLevel = -1;
							dischargeLevel = -1;
							if (usbChargeLevel == -1) {
								usbChargeLevel = percent;
								usbChargeTime = time;
							}
							break;
						default:
							acChargeLevel = -1;
							dischargeLevel = -1;
							usbChargeLevel = -1;
							break;
						}
					}
				} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String reason = intent.getStringExtra("reason");
					if (reason != null && reason.equals("homekey")) {
					}
				}
			}
		};
		// The receiver is registered on the application context, so it is not tied to any
		// activity's lifetime.
		context = ApplicationEx.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(receiver, filter);

	}

	/**
	 * The first call builds the instance, and building it registers the receiver.
	 */
	public static BatteryChargeManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new BatteryChargeManager();
		}
		return instance;
	}

	private void showNote(ApplicationEx boostApplication, Context context) {
	}

	public boolean isCharging() {
		return charging;
	}

	/**
	 * Package names of the launcher activities. Null until the first switch into charging.
	 */
	private List<String> homePackages = null;

	private int voltage = 0;

	/**
	 * Collects the package of every activity that resolves MAIN with CATEGORY_HOME and
	 * MATCH_DEFAULT_ONLY. A package with several launcher activities appears more than once.
	 */
	private List<String> queryHomePackages() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resolveInfos) {
			names.add(resolveInfo.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * True when the foreground app of the usage statistics (API 21 and up) or the top task's package
	 * is one of the launchers.
	 * Always false before homePackages has been queried.
	 */
	public boolean isHome() {
		boolean ret;
		if (context == null || homePackages == null) {
			ret = false;
		}

		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The lookup can return null when the top app moved to the background, and contains
			// then gives false.
			ret = homePackages.contains(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context));
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks for at most one task, the one in front.
			List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
			if (runningTasks == null) {
				ret = false;
			} else {
				String pkg = runningTasks.get(0).topActivity.getPackageName();
				ret = homePackages.contains(pkg);
			}

		}
		return ret;
	}

}
