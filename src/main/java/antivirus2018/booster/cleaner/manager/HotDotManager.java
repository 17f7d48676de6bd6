/*
 * Decides when the app shows a launcher badge (the "hot dot") and which page to open, using
 * timestamps and int codes kept in SettingsStore. getHotDotFeature picks a feature code.
 * setLastHotDotInfo sets the badge count to 1 and, only if that succeeds, records the time and the
 * code. resetHotDotInfo clears the badge when it is passed the stored code, and
 * getHotDotFeaturePageInfo maps the stored code to a page index. shouldShowHotDot limits showing
 * to an afternoon-to-evening window on days when the badge has not yet been applied.
 */
package antivirus2018.booster.cleaner.manager;

import android.content.Context;
import android.content.Intent;

import antivirus2018.booster.cleaner.activity.MainActivity;
import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.common.DateUtil;
import antivirus2018.booster.cleaner.common.IntentFactory;
import antivirus2018.booster.cleaner.diagnostics.AppLog;
import antivirus2018.booster.cleaner.model.dao.SecurityProblemDao;

public class HotDotManager {

    /**
     * Sets the "jump_target" extra by fixed priority: 0 when no junk clean is stored for today,
     * else 2 when no security scan is stored for today, else 1. A missing timestamp defaults to 0,
     * which is never today, so it counts as not done.
     */
    public static Intent getBackDestIntent(Context context) {
        Intent it = IntentFactory.createActivityStartIntent(context, MainActivity.class);
        if (!DateUtil.isToday(SettingsStore.getLong("last_junk_clean", 0))) {
            it.putExtra("jump_target", 0);
        } else if (!DateUtil.isToday(SettingsStore.getLong("last_security_scan", 0))) {
            it.putExtra("jump_target",2);
        } else {
            it.putExtra("jump_target",1);
        }
        return it;
    }

    /**
     * Only setLastHotDotInfo writes last_show_hot_dot_time, so this keeps returning true inside
     * the window until a badge is actually applied that day.
     */
    public static boolean shouldShowHotDot() {
        //每天一次,这是 每天13:00-22:00 才需要显示红点,只是显示红点
        if(DateUtil.isToday(SettingsStore.getLong("last_show_hot_dot_time", 0))){
            return false;
        }
        // Offsets from today's midnight in milliseconds, e.g. 13 * 60 * 60 * 1000 = 46,800,000 ms.
        // Only times strictly before or after the window are rejected, so both ends are inclusive.
        long startTime = DateUtil.getTodayZeroTime() + 13 * 60 * 60 * 1000;
        long endTime = DateUtil.getTodayZeroTime() + 22 * 60 * 60 * 1000;
        if (System.currentTimeMillis() < startTime || System.currentTimeMillis() > endTime) return false;

        // OR-accumulation: any one of the five tasks without a timestamp for today makes the
        // result true. It stays false only when all five were done today.
        boolean shouldShow = false;
        shouldShow |= !DateUtil.isToday(SettingsStore.getLong("last_junk_clean", 0));
        shouldShow |= !DateUtil.isToday(SettingsStore.getLong("last_boost_time", 0));
        shouldShow |= !DateUtil.isToday(SettingsStore.getLong("last_battery_save", 0));
        shouldShow |= !DateUtil.isToday(SettingsStore.getLong("last_cooler_time", 0));
        shouldShow |= !DateUtil.isToday(SettingsStore.getLong("last_security_scan", 0));

        return shouldShow;
    }

    /**
     * The junk check wins even when a scan is also due. Code 1 needs neither a full nor a half
     * clean today. Code 16 needs zero unhandled security problems and no scan today. Otherwise 0
     * is returned.
     */
    public static int getHotDotFeature() {
        int feature = 0;
        if (!DateUtil.isToday(SettingsStore.getLong("last_junk_clean", 0))
                && !DateUtil.isToday(SettingsStore.getLong("last_half_junk_clean", 0))) {
            feature = 1;
        } else if (SecurityProblemDao.getUnHandleProblem().size() == 0
                && !DateUtil.isToday(SettingsStore.getLong("last_security_scan", 0))) {
            feature = 16;
        }
        return feature;
    }

    /**
     * Clears only when the caller's code matches the stored one. For example, with 16 stored,
     * resetHotDotInfo(1) returns without touching the badge.
     */
    public static void resetHotDotInfo(int feature) {
        if (SettingsStore.getInt("last_hot_dot_feature", 0) != feature) {
            return;
        }
        SettingsStore.setInt("last_hot_dot_feature", 0);
        // A count of 0 removes the badge.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(ApplicationEx.getInstance(), 0);
        AppLog.d("hotDot", "resetHotDotInfo: " + feature);
    }


    /**
     * The time and the code are saved only when applyCount reports success. A launcher without
     * badge support therefore leaves shouldShowHotDot free to return true again the same day.
     */
    public static void setLastHotDotInfo(int hotFeature) {
        if (me.leolin.shortcutbadger.ShortcutBadger.applyCount(ApplicationEx.getInstance(), 1)) {
            SettingsStore.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            SettingsStore.setInt("last_hot_dot_feature", hotFeature);
            AppLog.d("hotDot", "setLastHotDotInfo: " + hotFeature);
        } else {
            AppLog.d("hotDot", "setLastHotDotInfo failed: " + hotFeature);
        }
    }

    /**
     * Maps the stored code to a page index: 1→0, 2→1, 16→2. Any other value, including the 0
     * written by resetHotDotInfo, falls back to "default_show_page", which defaults to 1.
     */
    public static int getHotDotFeaturePageInfo() {
        int result = SettingsStore.getInt("last_hot_dot_feature", 0);
        if (1 == result) {
            return 0;
        } else if (2 == result) {
            return 1;
        } else if (16 == result) {
            return 2;
        } else {
            return SettingsStore.getInt("default_show_page", 1);
        }
    }
}
