/*
 * Sends a retention report and an activity report, each only when its stored day differs from
 * today's day of year, with at most one request of each kind in flight. An in-progress flag guards
 * each send. On failure the callback retries the same action after a delay that grows by five
 * minutes per attempt. On success it clears the flag, the attempt count and the held action, so a
 * later call can start a new request.
 */
package antivirus2018.booster.cleaner.diagnostics;

import antivirus2018.booster.cleaner.action.ActivityReportAction;
import antivirus2018.booster.cleaner.action.BaseAction;
import antivirus2018.booster.cleaner.action.RetentionReportAction;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.manager.SettingsStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetentionReporter {
	private static AtomicBoolean retentionInProgress = new AtomicBoolean(false);
	private static AtomicBoolean activityInProgress = new AtomicBoolean(false);
	private static AtomicInteger retentionAttempts = new AtomicInteger(0);
	private static AtomicInteger activityAttempts = new AtomicInteger(0);

	private static BaseAction retentionRequest;
	private static BaseAction activityRequest;

	public static void reportRetention() {
		int retentionDay = SettingsStore.getInt("retention_day", 0);

		// This one-time step turns quick_charging_enable on only when a retention day was already
		// stored; with the default of 0 it stays off.
		if (!SettingsStore.getBoolean("judged_charging_enable", false)) {
			if (retentionDay != 0) {
				SettingsStore.setBoolean("quick_charging_enable", true);
			}
			SettingsStore.setBoolean("judged_charging_enable", true);
		}

		if (retentionDay != DateUtil.getTodayDayInYear()) {
			sendRetentionRequest();
		}
	}

	public static void reportActivity() {
		int activityDay = SettingsStore.getInt("activity_day", 0);

		if (activityDay != DateUtil.getTodayDayInYear()) {
			sendActivityRequest();
		}
	}

	private static void sendRetentionRequest() {
		if (!retentionInProgress.get()) {
			retentionInProgress.set(true);

			retentionRequest = new RetentionReportAction()
					.setCallback(new RetentionReportAction.ReportCallback() {
						@Override
						public void postFinish(boolean success) {
							AppLog.d("RemoteLog", "sendRetentionRequest:" + success);

							if (success) {
								retentionInProgress.set(false);
								retentionAttempts.set(0);
								retentionRequest = null;
							} else {
								retentionAttempts.getAndIncrement();

								// Attempt 1 waits 300000 ms (5 min) and attempt 3 waits 15 min;
								// the delay keeps growing with each failure.
								retentionRequest.startDelay(
										300000L * retentionAttempts.get());
							}
						}
					});

			// The attempt count is 0 at first and after every success, so a fresh request starts
			// at once.
			retentionRequest.startDelay(300000L * retentionAttempts.get());
		}
	}

	private static void sendActivityRequest() {

		if (!activityInProgress.get()) {
			activityInProgress.set(true);

			activityRequest = new ActivityReportAction()
					.setCallback(new ActivityReportAction.ReportCallback() {
						@Override
						public void postFinish(boolean success) {
							AppLog.d("RemoteLog", "sendActivityRequest:" + success);

							if (success) {
								activityInProgress.set(false);
								activityAttempts.set(0);
								activityRequest = null;
							} else {
								activityAttempts.getAndIncrement();

								activityRequest.startDelay(
										300000L * activityAttempts.get());
							}
						}
					});

			activityRequest.startDelay(300000L * activityAttempts.get());
		}
	}
}
