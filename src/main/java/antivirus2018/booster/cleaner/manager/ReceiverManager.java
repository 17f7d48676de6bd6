/*
 * Registers app-wide broadcast receivers on the application context when the singleton is first
 * created, and unregisters all of them when the app closes. They cover screen on/off, package
 * add/remove, battery changes, connectivity changes and the home watcher. Battery broadcasts are
 * turned into BatteryInfo events on EventBus here; the other receivers handle their broadcasts in
 * their own classes. Nothing is registered until getInstance is first called.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.broadcast.ConnectivityReceiver;
import antivirus2018.booster.cleaner.broadcast.HomeWatcherReceiver;
import antivirus2018.booster.cleaner.broadcast.PackageChangeReceiver;
import antivirus2018.booster.cleaner.broadcast.ScreenStatusReceiver;
import antivirus2018.booster.cleaner.model.event.BatteryInfo;

import de.greenrobot.event.EventBus;

public class ReceiverManager implements ApplicationEx.AppCloseListener {

	/**
	 * Kept as fields so onAppClose can hand the very same instances back to unregisterReceiver.
	 */
	private ScreenStatusReceiver screenReceiver;  
	private PackageChangeReceiver packageReceiver;  
	private BroadcastReceiver batteryReceiver;  
	private ConnectivityReceiver networkReceiver;
	private HomeWatcherReceiver homeWatcherReceiver;
	
	private static ReceiverManager instance = null;
	
	public static ReceiverManager getInstance() {
		if (instance == null) {
			synchronized (ReceiverManager.class) {
				if (instance == null) {
					instance = new ReceiverManager();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onAppClose() {
		
		// All five were registered in the constructor, so each one is unregistered here.
		ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
		ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
		ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
		ApplicationEx.getInstance().unregisterReceiver(networkReceiver);
		ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
	}
	
	private ReceiverManager() {
		
		// Added as a close listener before registering, so receivers registered below are covered
		// by onAppClose.
		ApplicationEx.getInstance().addListener(this);
		
		registerReceivers();
	}

	private void registerReceivers() { 
		
		//register screen on/off receiver
		screenReceiver = new ScreenStatusReceiver();  
		IntentFilter screenFilter = new IntentFilter();  
		screenFilter.setPriority(90000);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);  
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);  
		ApplicationEx.getInstance().registerReceiver(screenReceiver, screenFilter); 
		
		//register package change receiver
		packageReceiver = new PackageChangeReceiver();
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter must name that scheme or
		// they will not match.
		packageFilter.addDataScheme("package");
		ApplicationEx.getInstance().registerReceiver(packageReceiver, packageFilter);
		
		//register battery receiver
		batteryReceiver = new BroadcastReceiver()  
		{  
		    @Override  
		    public void onReceive(Context c, Intent intent) {  
		        // These string keys are the values of BatteryManager's EXTRA_VOLTAGE, EXTRA_LEVEL
		        // and EXTRA_STATUS. A missing extra yields 0, or -1 for status and scale.
		        int voltage = intent.getIntExtra("voltage", 0);
		    	int level = intent.getIntExtra("level", 0);
		        int status = intent.getIntExtra("status", -1);
		        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		        // A full battery counts as charging, so a plugged-in phone at 100% still reports
		        // true.
		        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		        
		        int chargePlug = intent.getIntExtra("plugged", -1);
		        
		        // Level and scale are posted raw. For example, level 45 with scale 100 means 45%.
		        EventBus.getDefault().post(new BatteryInfo(level, isCharging, chargePlug).setVoltage(voltage).setScale(scale));
		    }  
		};  
		// ACTION_BATTERY_CHANGED is sticky, so this receiver runs at once with the current battery
		// state and then on every change.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
		ApplicationEx.getInstance().registerReceiver(batteryReceiver, intentFilter); 
		
		//register network receiver
		networkReceiver = new ConnectivityReceiver();
		IntentFilter networkFilter = new IntentFilter();
		// This string is the value of ConnectivityManager.CONNECTIVITY_ACTION.
		networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		ApplicationEx.getInstance().registerReceiver(networkReceiver, networkFilter);
		
		//register home watcher
		homeWatcherReceiver = new HomeWatcherReceiver();
		ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver, HomeWatcherReceiver.getHomeWatcherFilter());
	}
		
}
