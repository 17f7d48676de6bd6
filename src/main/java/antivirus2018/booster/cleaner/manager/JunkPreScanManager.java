/*
 * Runs a background junk pre-scan through JunkScanManager and remembers the total junk size found,
 * so a size is known before the junk-clean screen is opened. tryPreScanJunk decides whether a scan
 * is due. startPreScan starts the library preload on the UI thread, with this object as listener.
 * onScanEnd records the total and posts it as a TimeHolder event. The scanning flag keeps scans
 * from overlapping and is cleared on end, on interruption, or when the preload refuses to start.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.Context;

import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.event.TimeHolder;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkPreScanManager implements JunkScanManagerListener {
	
	private static JunkPreScanManager instance;
	
	private long scanStartTime;
	private long preScanJunkSize;
	
	private Context context;
	/**
	 * Set by startPreScan and cleared by onScanEnd, by onScanInterrupted, or when startPreload
	 * returns false.
	 */
	private AtomicBoolean scanning = new AtomicBoolean(false);
	
	private JunkPreScanManager() {
		context = ApplicationEx.getInstance();
	}
	
	public static JunkPreScanManager getInstance() {
		if (instance == null) {
			synchronized (JunkPreScanManager.class) {
				if (instance == null) {
					instance = new JunkPreScanManager();
				}
			}
		}
		return instance;
	}

	@Override
	public void onScanStart(int step) {
		
		// Reset at each start, so a stale total is never reported while a new scan is running.
		preScanJunkSize = 0;
	}

	@Override
	public void onSucScanOnePath(int step, String path) {
		
		
	}

	@Override
	public void onJunkDataUpdate(int step, int junkLengthDelta) {
		
		
	}

	@Override
	public void onScanSectionEnd(int section, int code) {
		
		
	}

	@Override
	public void onScanEnd(int step) {
		
		scanning.set(false);
		
		// The total is only kept and broadcast when the junk-clean screen is not open and no full
		// clean was recorded today. Otherwise preScanJunkSize stays at the 0 set in onScanStart.
		if (!JunkCleanActivity.isRunning && !DateUtil.isToday(SettingsStore.getLong(SettingsStore.LAST_JUNK_CLEAN, 0l))) {
			preScanJunkSize = JunkScanManager.getInstance(context).getTotalJunkSize(); 
			EventBus.getDefault().post(new TimeHolder(JunkScanManager.getInstance(context).getTotalJunkSize()));
			
			AppLog.d("JunkPreScanManager", "pre scan finish: " + NumberFormatUtil.formatFileSize(context, 
					JunkScanManager.getInstance(context).getTotalJunkSize(), true, new String[0]));
		}
		
	}

	@Override
	public void onScanInterrupted(int step) {
		
		scanning.set(false);
		
		AppLog.d("JunkPreScanManager", "pre scan interrupted");
	}
	
	public long getLastPreScanJunkSize() {
		return this.preScanJunkSize;
	}
	
	public void setPreScanDataSize(long size) {
		this.preScanJunkSize = size;
	}
	
	/**
	 * do/while(false) works as a block that each break leaves early. A scan is skipped after any
	 * clean today, within 5 hours (18,000,000 ms) of the last full clean, or when a size is
	 * already known. Example: last full clean yesterday at 23:00, now 02:00, gives 3 hours, so no
	 * scan.
	 */
	public void tryPreScanJunk() {
		
		do {
			if (DateUtil.isToday(SettingsStore.getLong(SettingsStore.LAST_HALF_JUNK_CLEAN, 0l)) || 
					DateUtil.isToday(SettingsStore.getLong(SettingsStore.LAST_JUNK_CLEAN, 0l))) {
				break;
			}
			
			// With no stored clean the default 0 makes the elapsed time the whole epoch time, far
			// over 5 hours.
			if (System.currentTimeMillis() - SettingsStore.getLong(SettingsStore.LAST_JUNK_CLEAN, 0l)
					< 5 * 60 * 60 * 1000l) {
				break;
			}
			
			if (preScanJunkSize > 0) {
				break;
			}
			
			startPreScan();
			
		} while (false);
		
	}
	
	private void startPreScan() {
		
		// Also skipped when the library already holds a nonzero junk total.
		if (!scanning.get() && !(JunkScanManager.getInstance(context).getTotalJunkSize() > 0)) {
			scanning.set(true);
			scanStartTime = System.currentTimeMillis();
			
			TaskScheduler.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// The flag is overwritten with startPreload's result, so a refused start frees
					// it for the next attempt. startPreload runs on the UI thread because
					// startPreScan hands this Runnable to TaskScheduler.runOnUiThread.
					scanning.set(JunkScanManager.getInstance(context).startPreload(29, JunkPreScanManager.this));
				}
			});
			
			// Logged before the posted Runnable may have run, so it normally shows the true set
			// just above.
			AppLog.d("JunkPreScanManager", "start pre scan: " + scanning.get());
		}
	}

}
