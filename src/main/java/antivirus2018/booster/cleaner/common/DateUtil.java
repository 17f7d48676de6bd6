/*
 * Gives day boundaries and date text in the phone's default time zone and calendar.
 */
package antivirus2018.booster.cleaner.common;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Midnight at the start of today, in the phone's time zone.
     */
    public static long getTodayZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isToday(long time) {
        long start = getTodayZeroTime();
        // The range is half open, from midnight up to but not including the next midnight, and it
        // is always 24 hours long, even on a day that daylight-saving time makes 23 or 25 hours
        // long.
        return time >= start && time < start + DateUtils.DAY_IN_MILLIS;
    }

    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static String getDateStringForToday() {
        // Locale.US keeps the digits Western, whatever the phone's language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getTimeString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
