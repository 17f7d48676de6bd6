/*
 * Keeps an ongoing, non-dismissable foreground notification whose custom layout shows boost,
 * clean, CPU and battery status, network speeds and six shortcut buttons. Half a second after
 * creation it goes foreground, starts an 8-second refresh and subscribes to screen events; screen
 * off stops the refresh and screen on resumes it. Each refresh calls buildRemoteViews, which
 * renders the CPU ring and battery bar offscreen in a lazily inflated view, copies them in as
 * bitmaps, and then reposts the notification under the same id. Stored action timestamps decide
 * which shortcuts are drawn in red with a warning badge.
 */
package antivirus2018.booster.cleaner.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.BatteryUtils;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.DensityUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.common.LanguageManager;
import antivirus2018.booster.cleaner.common.MemoryUtil;
import antivirus2018.booster.cleaner.common.NumberFormatUtil;
import antivirus2018.booster.cleaner.common.ProcessUtils;
import antivirus2018.booster.cleaner.common.ResourceUtil;
import antivirus2018.booster.cleaner.common.ViewUtil;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.diagnostics.CallerTrace;
import antivirus2018.booster.cleaner.home.boost.BoostMainPage;
import antivirus2018.booster.cleaner.manager.BatteryMonitor;
import antivirus2018.booster.cleaner.manager.BatterySaverManager;
import antivirus2018.booster.cleaner.manager.NetworkDataManager;
import antivirus2018.booster.cleaner.manager.SettingsStore;
import antivirus2018.booster.cleaner.model.event.ScreenOffEvent;
import antivirus2018.booster.cleaner.model.event.ScreenOnEvent;
import antivirus2018.booster.cleaner.task.TaskScheduler;
import antivirus2018.booster.cleaner.view.CircleProgressBar;
import antivirus2018.booster.cleaner.view.PowerBoostProgressBar;

import com.avasto.antivirus.R;

import de.greenrobot.event.EventBus;

/**
 * 桌面SideBar使用的前台常驻
 */
public class ForegroundToolBarService extends Service {
    private final int boostIntervalMs = 12 * 60 * 60 * 1000;
    /**
     * Thirty minutes in ms (30*60*1000 = 1,800,000). It is the wait after a boost or battery save,
     * and times four (7,200,000 ms, two hours) it is the junk clean wait.
     */
    private final int cooldownMs = 30 * 60 * 1000;
    /**
     * Created once in setForegroundState and reused by every refresh; a refresh skips posting
     * while this is still null.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Offscreen view inflated on the first build and kept. It is never attached to a window and
     * only serves as the source for the CPU and battery bitmaps.
     */
    private View toolbarView;
    /**
     * Kept as one instance so stopRefresh removes exactly the runnable that startRefresh
     * scheduled.
     */
    private Runnable refreshTask;
    /**
     * CPU percent from the previous build; a different value makes createCpuBitmap invalidate the
     * ring before capturing it.
     */
    private int lastCpuUsage;
    /**
     * Battery percent and rendered bar from the previous build; the bar is redrawn only when the
     * percent changes or no bitmap is cached.
     */
    private int lastBatteryPercent;
    private Bitmap batteryBitmap;
    private int memoryPercent;
    private int storagePercent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The builder must exist before the refresh starts, because the refresh only posts when
        // notificationBuilder is set; event subscription comes last, once the refresh is running.
        TaskScheduler.schedule(500, new Runnable() {

            @Override
            public void run() {
                setForegroundState(true);
                startRefresh();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        // Logs the calling file, line and method under the app_init tag.
        AppLog.d("app_init", CallerTrace.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribes and stops the refresh before asking for a new start of this same service,
        // which then runs its own 500 ms setup again.
        EventBus.getDefault().unregister(this);
        stopRefresh();
        Intent intent = new Intent(this, ForegroundToolBarService.class);
        startService(intent);
    }

    /**
     * Screen off halts the periodic notification rebuild.
     */
    public void onEventMainThread(ScreenOffEvent event) {
        stopRefresh();
    }

    /**
     * Screen on reschedules the rebuild with no initial delay, so the notification updates at
     * once.
     */
    public void onEventMainThread(ScreenOnEvent event) {
        startRefresh();
    }

    private void setForegroundState(boolean foreground) {
        if (foreground) {
            Resources res = ApplicationEx.getInstance().getResources();
            Intent notificationIntent = IntentFactory.createActivityStartIntent(this, MainActivity.class);
            // Tapping the notification body opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setContentTitle(res.getText(R.string.app_name))
                    .setContentIntent(pendingIntent);

            // The custom layout from buildRemoteViews replaces the standard content area of the
            // notification.
            RemoteViews contentView = buildRemoteViews();
            notificationBuilder.setContent(contentView);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification notification = notificationBuilder.getNotification();
            // Assigning flags replaces whatever the builder set, leaving ongoing plus no-clear so
            // the user cannot swipe the notification away.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The id is 2 when the app language is Turkish and 1 otherwise. The refresh computes
            // it the same way, so each repost replaces this notification while the language stays
            // the same.
            startForeground(LanguageManager.get().getLanguage().equals("tr")? 2 : 1, notification);

        } else {
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Creates the runnable only on first use and schedules it with no initial delay and an 8000 ms
     * period; each run rebuilds the content view and calls startForeground again to push it.
     */
    private void startRefresh() {
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews contentView = buildRemoteViews();
                    // Guards against a run that fires before setForegroundState has created the
                    // builder.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(contentView);
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        startForeground(LanguageManager.get().getLanguage().equals("tr")? 2 : 1, notification);
                    }
                }
            };
        }
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshTask);
    }

    private void stopRefresh() {
        // Unschedules the same runnable instance that startRefresh registered.
        TaskScheduler.removeScheduledTask(refreshTask);

    }



    /**
     * Renders the CPU ring from toolbarView into a bitmap; toolbarView must already be inflated,
     * which buildRemoteViews does before calling this. isNormal picks teal colors and otherwise
     * red, and reCreate forces an invalidate when the usage changed.
     */
    private Bitmap createCpuBitmap(int usage, boolean isNormal, boolean reCreate) {
        CircleProgressBar cpuBar = (CircleProgressBar) toolbarView.findViewById(R.id.tv_cpu_usage_progress);

        cpuBar.setCirclePaintColor(isNormal ? ResourceUtil.getColor(R.color.color_FF00C8C3)
                : ResourceUtil.getColor(R.color.color_FFFD5B5B));
        cpuBar.setCircleProgressBgColor(isNormal ? ResourceUtil.getColor(R.color.color_3D56B2BA)
                : ResourceUtil.getColor(R.color.color_3DE5466C));
        cpuBar.setProgress(usage);
        cpuBar.setCircleWidth(DensityUtil.dp2Px(4));
        // The view is never attached, so it is laid out by hand to a fixed box 67 dp wide and from
        // -4 dp to 54 dp high, which gives the drawing cache a size.
        cpuBar.layout(0, ViewUtil.dpToPx(-4, getResources()), ViewUtil.dpToPx(67, getResources()),
                ViewUtil.dpToPx(54, getResources()));
        cpuBar.setDrawingCacheEnabled(true);
        if (reCreate) {
            cpuBar.invalidate();
        }
        // The cache is destroyed and disabled right after the bitmap is made from it, so the next
        // call captures a fresh one.
        Bitmap bitmap = Bitmap.createBitmap(cpuBar.getDrawingCache(true));
        cpuBar.destroyDrawingCache();
        cpuBar.setDrawingCacheEnabled(false);
        return bitmap;
    }
    /**
     * Builds a new RemoteViews for each refresh. It reads memory, battery, storage, CPU and
     * network figures, picks normal or alert images from stored timestamps, and wires six
     * broadcasts to the buttons.
     */
    private RemoteViews buildRemoteViews() {
        // Applies the chosen app language first, so every string looked up below follows it.
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.layout_foreground_tool_circle_bar_black);

        if (toolbarView == null) {
            toolbarView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }

        long totalRam = MemoryUtil.total();
        long availableRam = MemoryUtil.available();
        long usedRam = totalRam - availableRam;
        int keepBoostPercent = SettingsStore.getKeepBoostPromotion();
        int percent = 0;
        // A total of zero leaves percent at 0 and avoids dividing by zero. For example, a total of
        // 4,000 MB with 1,000 MB available gives 3,000*100/4,000 = 75. A non-zero keep-boost
        // setting then caps the shown value at that setting.
        if(totalRam != 0){
            percent = (int) (usedRam * 100 / totalRam);
            if(keepBoostPercent != 0){
                percent = Math.min(percent, keepBoostPercent) + (int)(Math.random() * 1);
            }
        }
        //prompt boost when memory usage reaches the alert percent and interval is at least 30m
        boolean isBoostNormal = percent < BoostMainPage.ALERT_PERCENT
                || System.currentTimeMillis() - SettingsStore.getLong("last_boost_time", 0) < cooldownMs;
        // A toolbar boost used on today's date keeps the boost button normal even when memory is
        // high and the last boost is old.
        boolean isTodayBoost = DateUtil.isToday(SettingsStore.getLong("toolbar_boost_action_time", 0));
        boolean toolbarBoostNormal = isBoostNormal || isTodayBoost;
        // The alert state shows the red icon plus a warning badge; resource id 0 leaves the badge
        // empty in the normal state.
        contentView.setImageViewResource(R.id.iv_toolbar_boost,
                toolbarBoostNormal ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        contentView.setImageViewResource(R.id.iv_toolbar_boost_warn,
                toolbarBoostNormal ? 0 : R.drawable.ico_toolbar_warn);

        memoryPercent = percent;

		boolean isBatteryNormal = !(BatterySaverManager.drainApps.size() != 0 && System.currentTimeMillis() - SettingsStore.getLong("last_battery_save", 0) >= cooldownMs);
		boolean isBoostTime = System.currentTimeMillis() - SettingsStore.getLong("toolbar_boost_action_time", 0) > cooldownMs;
		boolean toolbarBatteryNormal = !(!isBatteryNormal && toolbarBoostNormal && isBoostTime);

		isTodayBoost = DateUtil.isToday(SettingsStore.getLong("toolbar_battery_action_time", 0));

		// Starts from the cached bar bitmap and re-renders only when the percent differs from the
		// last build or nothing is cached yet. For example, 45 then 45 reuses the bitmap, while 45
		// then 44 redraws it.
		Bitmap bitmap = batteryBitmap;

        View batteryView;
        PowerBoostProgressBar powerBoostProgressBar;
        int batteryValue  = BatteryMonitor.availBatteryPercent();
        if(lastBatteryPercent != batteryValue || bitmap == null){
            batteryView = toolbarView.findViewById(R.id.rel_battery_view);
            powerBoostProgressBar = (PowerBoostProgressBar)batteryView.findViewById(R.id.battery_progress);
            powerBoostProgressBar.setMaxProgress(100f);

            // Below 30 percent the bar turns red, matching the red battery icon set further down.
            if (batteryValue < 30) {
                powerBoostProgressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7AFD5B5B));
            } else {
                powerBoostProgressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
            }
            powerBoostProgressBar.setProgress(batteryValue);
            // UNSPECIFIED specs let the view take its natural size before the manual layout, since
            // it is never attached to a window.
            batteryView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            batteryView.layout(0, 0, batteryView.getMeasuredWidth(),
                    batteryView.getMeasuredHeight());
            batteryView.invalidate();
            batteryView.buildDrawingCache();
            // The drawing cache bitmap is kept in batteryBitmap for reuse by later builds.
            bitmap = batteryBitmap = batteryView.getDrawingCache();
        }

        // Recorded after the check, so the next build compares against this reading.
        lastBatteryPercent = batteryValue;
        // Each refresh builds new views, so the icon is set every time, not only on a change.
        contentView.setImageViewResource(R.id.iv_toolbar_battery,
                batteryValue < 30 ? R.drawable.ico_toolbar_battery_red : R.drawable.ico_toolbar_battery_normal);
        // A null drawing cache leaves the bar image unset for this build.
        if (bitmap != null) {
            contentView.setImageViewBitmap(R.id.iv_battery_progress, bitmap);
        }

        // prompt to clean when used storage reach 30% and interval more than 2 hours
        int percentStorage = (int)(DensityUtil.storagePercent());
        // Due when used storage is at least 30 percent and the last junk clean is at least
        // cooldownMs*4 = 7,200,000 ms old.
        boolean isCleanDue = !((DensityUtil.storagePercent() < 30 )
                || (System.currentTimeMillis() - SettingsStore.getLong("last_junk_clean", 0) < (cooldownMs * 4)));
        boolean isBoostTime1 = System.currentTimeMillis() - SettingsStore.getLong("toolbar_boost_action_time", 0) > cooldownMs;
        // Clean turns red only while boost is normal and no toolbar boost ran in the last 30
        // minutes, so the boost and clean buttons are never both in alert. A toolbar clean used
        // today forces it back to normal.
        boolean toolbarCleanNormal = !(isCleanDue && toolbarBoostNormal && isBoostTime1);
        boolean isTodayClean = DateUtil.isToday(SettingsStore.getLong("toolbar_clean_action_time", 0));
        toolbarCleanNormal = toolbarCleanNormal || isTodayClean;
        contentView.setImageViewResource(R.id.iv_toolbar_clean,
                toolbarCleanNormal ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        contentView.setImageViewResource(R.id.iv_toolbar_clean_warn,
                toolbarCleanNormal ? 0 : R.drawable.ico_toolbar_warn);

        storagePercent = percentStorage;
        // cpu usage Bitmap
        int cpuUsage = ProcessUtils.getRealTimeCpuInfoWithFilter();
        // One flag, set at 70 percent usage or more together with the stored last-high-usage time
        // check, picks the ring colors, the text colors and the warning badge.
        boolean isCpuNormal = !(cpuUsage >= 70
                && System.currentTimeMillis() - SettingsStore.getLong("last_cpu_much_usage_time", 0) >= 70);
        // The ring is invalidated only when usage differs from the previous build; lastCpuUsage
        // starts at 0, so a first reading of 0 is captured without an invalidate.
        Bitmap cpuBitmap = createCpuBitmap(cpuUsage, isCpuNormal, lastCpuUsage != cpuUsage);
        contentView.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, cpuBitmap);

        // cpu used percent
        final boolean isTRLang = LanguageManager.get().getLanguage().equals("tr");
        contentView.setTextViewText(R.id.tv_cpu_percent, NumberFormatUtil.formatLocaleInteger(cpuUsage));
        contentView.setTextColor(R.id.tv_cpu_percent, getResources()
                .getColor(isCpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        contentView.setImageViewResource(R.id.iv_toolbar_cpu_warn, isCpuNormal ? 0 : R.drawable.ico_toolbar_warn);

        // Exactly one of the two unit views gets the percent sign, the Turkish one or the other
        // one, and the other view is given null text.
        contentView.setTextViewText(R.id.tv_precent_unit_language_tr, isTRLang ? "%" : null);
        contentView.setTextViewText(R.id.tv_precent_unit_language_others, isTRLang ? null : "%");
        contentView.setTextColor(R.id.tv_precent_unit_language_tr, getResources()
                .getColor(isCpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        contentView.setTextColor(R.id.tv_precent_unit_language_others, getResources()
                .getColor(isCpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        lastCpuUsage = cpuUsage;

        ////////////////////////////////sidebar flow data
        String[] networkSpeed = NetworkDataManager.instance().getTotalNetworkSpeedString();
        // Index 0 of the speed array is the download text and index 1 is the upload text.
        contentView.setTextViewText(R.id.tv_toolbar_down_speed, networkSpeed[0]);
        contentView.setTextViewText(R.id.tv_toolbar_up_speed, networkSpeed[1]);

        ////////////////////////////////sidebar text
        contentView.setTextViewText(R.id.tv_boost,ResourceUtil.getString(R.string.toolbar_boost));
        // The labels are set on every build, so they follow a language change applied at the top.
        contentView.setTextViewText(R.id.tv_cpu,ResourceUtil.getString(R.string.toolbar_cpu));
        contentView.setTextViewText(R.id.tv_clean,ResourceUtil.getString(R.string.toolbar_clean));
        contentView.setTextViewText(R.id.tv_battery,ResourceUtil.getString(R.string.toolbar_battery));

        ////////////////////////////////set listeners
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1,
                new Intent("antivirus2018.booster.cleaner.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT);
        // Each button uses its own request code, 1 to 6, so the six broadcasts stay separate
        // PendingIntents instead of collapsing into one.
        contentView.setOnClickPendingIntent(R.id.layout_boost, pendingIntent);

        // The temperature is read at build time and sent with the CPU broadcast;
        // FLAG_UPDATE_CURRENT replaces the extra in the existing PendingIntent, so a tap carries
        // the reading from the latest build.
        int curTemp = BatteryUtils.getDeviceTemperature(ForegroundToolBarService.this);
        Intent intent = new Intent("antivirus2018.booster.cleaner.action.CPU");
        intent.putExtra("org_temperature",curTemp);
        pendingIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.layout_cpu, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 3,
                new Intent("antivirus2018.booster.cleaner.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.layout_clean, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 4,
                new Intent("antivirus2018.booster.cleaner.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.layout_security, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 5,
                new Intent("antivirus2018.booster.cleaner.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.layout_battery, pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(this, 6,
                new Intent("antivirus2018.booster.cleaner.action.NETWORK"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.layout_network, pendingIntent);

        return contentView;
    }
}
