/*
 * Shows the "update found" notification for one UpdateInfo when run. It records when the
 * notification went out, then builds a one-shot broadcast carrying the update URL and Google Play
 * flag. It fills a one-line custom layout, logs an analytics event and posts the notification
 * through the NotificationHelper it was given.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.ResourceUtil;

import com.appupdate.checker.model.UpdateInfo;
import com.avasto.antivirus.R;

class AppUpdateNotificationTask implements Runnable {
    /**
     * Supplies the context and NotificationManager; the task reads these package-private fields
     * directly.
     */
    final NotificationHelper helper;
    final UpdateInfo updateInfo;

    AppUpdateNotificationTask(NotificationHelper helper, UpdateInfo updateInfo) {
        this.helper = helper;
        this.updateInfo = updateInfo;
    }

    @Override
    public void run() {
        // The timestamp is written before anything is built, so it is recorded even if a later
        // step throws.
        SettingsStore.setLong("last_check_notify_time", System.currentTimeMillis());
        Intent intent = new Intent("antivirus2018.booster.cleaner.action.update");
        boolean isGooglePlay;
        String url;
        url = updateInfo.getUrl();
        isGooglePlay = updateInfo.isGooglePlay();
        intent.putExtra("isGooglePlay", isGooglePlay);
        intent.putExtra("updateUrl", url);
        // The request code is the current time cut to an int, so each run gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT then does not overwrite the extras of an earlier
        // update notification.
        PendingIntent pending = PendingIntent.getBroadcast(helper.context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_update_found_title));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notification_update));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);
        android.app.Notification notification = (new NotificationCompat.Builder(helper.context)).setSmallIcon(R.drawable.ico_notify_small).setAutoCancel(true).setContent(remoteViews).setContentIntent(pending).build();
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("升级提示-通知栏");
        Analytics.onEndSession(ApplicationEx.getInstance());
        // Id 256 is used by every update notification, so a newer one replaces the previous one
        // still on screen.
        helper.notificationManager.notify(256, notification);
    }
}
