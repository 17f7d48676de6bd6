/*
 * Builds and posts the app's status-bar notifications: boost, battery saving, low battery,
 * overheating, Wi-Fi and new-app security checks, junk found, fast battery drain, heavy network
 * use, high CPU and app update. Each sender sets up an activity Intent with a "parent_type" tag
 * and "back_to_main" flag, and wraps it in a one-shot PendingIntent. It then fills a one- or
 * two-line RemoteViews layout, brackets an analytics event in a session and calls notify with an
 * id fixed per type. Several senders throttle through SettingsStore: a two-hour gap for
 * temperature, and at most three a day for Wi-Fi, battery drain and network. Some also save the
 * package and time that the target screens read back. Many senders hand their work to
 * TaskScheduler.run; the rest build and post on the caller's thread.
 */
package antivirus2018.booster.cleaner.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import antivirus2018.booster.cleaner.activity.BatteryInstantActivity;
import antivirus2018.booster.cleaner.activity.BatterySaveActivity;
import antivirus2018.booster.cleaner.activity.BoostResultActivity;
import antivirus2018.booster.cleaner.activity.CoolerActivity;
import antivirus2018.booster.cleaner.activity.CpuUsageListActivity;
import antivirus2018.booster.cleaner.activity.JunkCleanActivity;
import antivirus2018.booster.cleaner.activity.NetworkStatusActivity;
import antivirus2018.booster.cleaner.activity.SecurityScanActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.Analytics;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.MemoryUtils;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.PackageUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.StringUtils;
import antivirus2018.booster.cleaner.common.WifiSecurityChecker;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.pojo.ConfigItem;
import antivirus2018.booster.cleaner.task.TaskScheduler;

import com.appupdate.checker.model.UpdateInfo;
import com.avasto.antivirus.R;

import java.util.List;

/**
 * The notification ids in use are 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 8192 and 16384, one
 * per notification type. So types never replace one another, while a repeat of the same type
 * replaces its earlier notification.
 */
public class NotificationHelper {


    /**
     * Shared instance, created lazily by getInstance on first use.
     */
    private static NotificationHelper instance = null;
    /**
     * Application context, also read by AppUpdateNotificationTask along with the manager below.
     */
    Context context;
    NotificationManager notificationManager;

    /**
     * Both fields come from the application object, so the helper holds no activity context. It
     * can therefore outlive any screen.
     */
    public NotificationHelper() {
        context = ApplicationEx.getInstance();
        notificationManager = (NotificationManager)ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Checks for null twice, outside and inside the lock, so callers that race at start-up create
     * the helper only once. Later calls skip the lock entirely.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The count shown is never below 5; at least five apps are always claimed to be boostable.
     */
    public void sendBoostNotification() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(context, BoostResultActivity.class);
                intent.putExtra("parent_type", "加速页面-通知栏");
                intent.putExtra("back_to_main", true);
                // The current time cast to int acts as the request code, giving each notification
                // its own PendingIntent. With FLAG_UPDATE_CURRENT this keeps a new notification
                // from rewriting the extras of an older one still on screen. FLAG_ONE_SHOT lets
                // each be used once.
                PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // The locale is refreshed before any string resource is read, so the texts below
                // follow the app's chosen language.
                LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);

                //Build Icon and action button
                remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
                remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_boost_title));
                remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));

                int memory_must_clean_app_count = 5;
                List<ConfigItem> memory_clean_list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // Worked example: with 3 cleanable apps the text says 5; with 8 it says 8.
                memory_must_clean_app_count = Math.max(memory_must_clean_app_count, memory_clean_list.size());

                // The format result goes through Html.fromHtml, so markup inside the string
                // resource is rendered as styled text.
                remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_boost_content), NumberFormatUtil.formatLocaleInteger(memory_must_clean_app_count))));
                setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
                remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.boost_do_boost));
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ico_notify_small)
                        .setAutoCancel(true)
                        .setContent(remoteViews)
                        .setContentIntent(pending)
                        .build();

                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("通知栏显示-加速");
                Analytics.onEndSession(ApplicationEx.getInstance());
                notificationManager.notify(16, notification);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the scheduled senders, and has no throttle. Each call
     * posts again under id 32.
     */
    public void sendOneTapSaveBattery() {
        Intent intent = IntentFactory.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-一键省电");
        intent.putExtra("back_to_main", true);
        PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews;
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_save_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_save_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pending)
                .build();
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-一键省电");
        Analytics.onEndSession(ApplicationEx.getInstance());
        notificationManager.notify(32, notification);
    }

    /**
     * The check and the timestamp both happen inside the scheduled task. The two-hour window is
     * therefore measured from the last notification actually posted.
     */
    public void sendHighTemperatureNotification(final int temperature) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // 7200000 ms is two hours. A stored default of 0 means the first call always
                // passes.
                if (System.currentTimeMillis() - SettingsStore.getLong("high_temperature_time", 0L) > 7200000L) {
                    Intent intent = IntentFactory.createActivityStartIntent(context, CoolerActivity.class);
                    intent.putExtra("parent_type", "降温頁面-通知栏");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews remoteViews;
                    LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
                    remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);

                    remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
                    remoteViews.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_cooler_content), NumberFormatUtil.formatLocaleInteger(temperature))));
                    remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_cooler_action));
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pending)
                            .build();
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-降温通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(64, notification);
                    // Saved only after notify, so a call that was skipped by the window does not
                    // push the window further out.
                    SettingsStore.setLong("high_temperature_time", System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Capped at three notifications per calendar day. The counter goes back to 0 when the last
     * send was not today.
     */
    public void sendWifiSecurityCheckNotification(String ssid) {
        long last_notification_time = SettingsStore.getLong("last_notification_wifi_check_time", 0L);
        if (!DateUtil.isToday(last_notification_time))
            SettingsStore.setInt("notification_wifi_check_count", 0);
        int count = SettingsStore.getInt("notification_wifi_check_count", 0);
        // Trace: the count is 0, 1 and 2 on the first three calls of a day, and each is raised and
        // shown. On the fourth call the count is 3 and the method returns.
        if (count > 2)
            return;
        count++;
        SettingsStore.setInt("notification_wifi_check_count", count);
        // The count and the timestamp are stored before the notification is built, so a failure
        // below still uses up one of the day's three slots.
        SettingsStore.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
        AppLog.d("wifi", "send notify now ...");
        Intent intent = IntentFactory.createActivityStartIntent(context, SecurityScanActivity.class);
        // scan_type 1 sends the scan screen into its Wi-Fi mode; the new-app sender uses 16 for
        // its mode.
        intent.putExtra("scan_type", 1);
        intent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
        intent.putExtra("back_to_main", true);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);

        String wifi_name = WifiSecurityChecker.convertValidString(ssid);
        // Names longer than 20 characters are cut. A 25-character SSID becomes its first 20
        // characters followed by "...", 23 in all.
        if (wifi_name.length() > 20)
            wifi_name = wifi_name.substring(0, 20) + "...";

        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_wifi_check_title), wifi_name)));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_wifi_check_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_wifi_check));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);

        // Built after the views here, but with the same time-based request code and one-shot flags
        // as the other senders.
        PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pending)
                .build();
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-WIFI安全扫描");
        Analytics.onEndSession(ApplicationEx.getInstance());
        notificationManager.notify(8, notification);
    }

    /**
     * Same flow as sendOneTapSaveBattery with different strings and id 128; it also has no
     * throttle.
     */
    public void sendBatteryLowPowerNotification() {
        Intent intent = IntentFactory.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
        intent.putExtra("back_to_main", true);
        PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews;
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtil.getString(R.string.notify_low_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_low_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pending)
                .build();
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-低电量通知");
        Analytics.onEndSession(ApplicationEx.getInstance());
        notificationManager.notify(128, notification);
    }

    /**
     * Nothing is posted when the package has no resolvable app name, because buildInstalledAppView
     * then returns null. The Intent and PendingIntent are built either way.
     */
    public void sendInstalledAppSecurityCheckNotification(final String packageName) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(context, SecurityScanActivity.class);
                intent.putExtra("scan_type", 16);
                intent.putExtra("package_name", packageName);
                intent.putExtra("parent_type", "安全扫描-新装APP通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // The title and icon come from the installed package; the app name must be
                // non-empty for a view to be returned.
                RemoteViews view = buildInstalledAppView(packageName);
                if (view != null) {
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(view)
                            .setContentIntent(pending)
                            .build();
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-新装APP安全扫描");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(2048, notification);
                }
            }
        });
    }

    /**
     * A junk size of 0 or less yields no view, so nothing is posted and no analytics event is
     * logged.
     */
    public void sendJunkCleanNotification(final long junk) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(context, JunkCleanActivity.class);
                intent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews view = buildJunkView(junk);
                if (view != null) {
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(view)
                            .setContentIntent(pending)
                            .build();
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-预扫描通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(8192, notification);
                }
            }
        });
    }

    /**
     * All building work moves into AppUpdateNotificationTask, which reads this helper's context
     * and manager.
     */
    public void sendAppUpdateNotification(UpdateInfo updateInfo) {
        TaskScheduler.run(new AppUpdateNotificationTask(this, updateInfo));
    }

    /**
     * Has the same three-per-day cap as the Wi-Fi sender, under its own keys. The slot is used up
     * before the app name is resolved, so an unknown package still counts toward the limit.
     */
    public void sendBatteryDrainFastNotification(final String packageName) {
        long last_notification_time = SettingsStore.getLong("last_notification_battery_drain_time", 0L);
        if (!DateUtil.isToday(last_notification_time))
            SettingsStore.setInt("notification_battery_drain_count", 0);
        int count = SettingsStore.getInt("notification_battery_drain_count", 0);
        if (count > 2)
            return;
        count++;
        SettingsStore.setInt("notification_battery_drain_count", count);
        SettingsStore.setLong("last_notification_battery_drain_time", System.currentTimeMillis());

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(context, BatteryInstantActivity.class);
                intent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // On success this call also stores the draining package and time in SettingsStore.
                RemoteViews view = buildBatteryDrainView(packageName);
                if (view != null) {
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(view)
                            .setContentIntent(pending)
                            .build();
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-快速耗电通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(512, notification);
                }
            }
        });
    }

    /**
     * Has a three-per-day cap, counted separately from the Wi-Fi and battery-drain caps.
     */
    public void sendNetWorkOccupantNotification(final String packageName) {
        long last_notification_time = SettingsStore.getLong("last_notification_network_high_time", 0L);
        if (!DateUtil.isToday(last_notification_time))
            SettingsStore.setInt("notification_network_high_count", 0);
        int count = SettingsStore.getInt("notification_network_high_count", 0);
        if (count > 2)
            return;
        count++;
        SettingsStore.setInt("notification_network_high_count", count);
        SettingsStore.setLong("last_notification_network_high_time", System.currentTimeMillis());
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent intent = IntentFactory.createActivityStartIntent(context, NetworkStatusActivity.class);
                intent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
                intent.putExtra("back_to_main", true);
                // The package and time are saved before the view is built, so they are recorded
                // even when the app name cannot be resolved and nothing is shown.
                SettingsStore.setString("network_high_use_package_name", packageName);
                SettingsStore.setLong("last_high_network_use_time", System.currentTimeMillis());

                PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews view;
                view = buildNetworkView(packageName);
                if (view != null) {
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(view)
                            .setContentIntent(pending)
                            .build();
                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-消耗网络带宽通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());
                    notificationManager.notify(1024, notification);
                }
            }
        });
    }

    /**
     * Despite the CPU wording, the app is chosen by its memory reading. It is the largest
     * non-system app in the cleanable list.
     */
    public void responseHighCpuAlarm() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                List<ConfigItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // An empty list ends the task at once; nothing is shown and no timestamp is saved.
                if (list.size() == 0)
                    return;
                // Starting at 0 with a strict greater-than means an app whose reading is 0 is
                // never chosen. If every reading is 0, top_package stays empty.
                long max = 0;
                String top_package = "";
                // pick the non-system app that uses the most memory
                for (ConfigItem item : list) {
                    if (PackageUtils.isSystemApp(item.name))
                        continue;
                    // Overwrites time, the memory size, on the list items themselves with a fresh
                    // per-pid reading.
                    item.time = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.value);
                    if (item.time > max) {
                        max = item.time;
                        top_package = item.name;
                    }
                }
                // An empty top_package means only system apps or zero readings were found, and the
                // task does nothing more.
                if (!StringUtils.isEmpty(top_package)) {
                    Intent intent = IntentFactory.createActivityStartIntent(context, CpuUsageListActivity.class);
                    intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews view;
                    view = buildCpuView(top_package);
                    if (view != null) {
                        Notification notification = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ico_notify_small)
                                .setAutoCancel(true)
                                .setContent(view)
                                .setContentIntent(pending)
                                .build();
                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("通知栏显示-cpu高耗通知");
                        Analytics.onEndSession(ApplicationEx.getInstance());
                        notificationManager.notify(16384, notification);
                    }
                    // Saved whenever a top app was found, even if buildCpuView returned null and
                    // nothing was posted.
                    SettingsStore.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
                    SettingsStore.setString("cpu_high_use_package_name", top_package);
                }
            }
        });
    }

    /**
     * Returns null when the package has no app name, and the caller then posts nothing.
     */
    private RemoteViews buildInstalledAppView(String packageName) {
        String app_name = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(app_name))
            return null;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_app_check_title), app_name)));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_app_check_content));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.notify_security_check));
        // The package's own bitmap replaces the security drawable set above, because the later
        // call on the same view wins.
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        return remoteViews;
    }

    private RemoteViews buildJunkView(long junk) {
        // Zero or a negative size means nothing was found, so no view is returned.
        if (junk <= 0)
            return null;
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.clean));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_green_selector_round100dp);
        // formatFileSize turns the byte count into readable text for the title's format
        // placeholder.
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_junk_pre_scan), NumberFormatUtil.formatFileSize(context, junk, true, new String[0]))));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtil.getString(R.string.notify_junk_pre_scan_content));
        return remoteViews;
    }

    /**
     * Returns null for an unresolvable package. Otherwise it first stores that package and the
     * current time in SettingsStore as a side effect.
     */
    private RemoteViews buildBatteryDrainView(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String app_name = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(app_name))
            return null;
        // Written only after the name check passes, so the stored package always has a readable
        // name.
        SettingsStore.setString("draining_fast_package_name", packageName);
        SettingsStore.setLong("last_drain_fast_time", System.currentTimeMillis());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_battery_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notification_battery_harmful_app_tips), app_name)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * Returns null when the package has no app name. The background set below is the same call
     * that setButtonBackground makes.
     */
    private RemoteViews buildNetworkView(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String app_name = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(app_name))
            return null;
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_network_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_network_harmful_app_tips), app_name)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * The package only supplies the app name here; the icon is the fixed CPU drawable, not the
     * app's own icon.
     */
    private RemoteViews buildCpuView(String packageName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        String app_name = PackageUtils.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(app_name))
            return null;
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtil.getString(R.string.notify_cpu_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_cpu_harmful_app_tips), app_name)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtil.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * Applies a drawable as the view's background by naming the View method for RemoteViews to
     * call in the notification's process.
     */
    private void setButtonBackground(RemoteViews remoteViews, int id, int res) {
        remoteViews.setInt(id, "setBackgroundResource", res);
    }

}
