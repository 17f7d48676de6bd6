/*
 * Reports device RAM in bytes. available() returns ActivityManager's availMem. total() uses
 * MemoryInfo.totalMem from Jelly Bean (API 16) onward and below that parses the first line of
 * /proc/meminfo.
 */
package antivirus2018.booster.cleaner.common;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.test.suitebuilder.annotation.Suppress;

import antivirus2018.booster.cleaner.app.ApplicationEx;
import antivirus2018.booster.cleaner.diagnostics.AppLog;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public
@Suppress
class MemoryUtil {

    /**
     * Returns only the first line, which on Linux is the MemTotal entry, for example "MemTotal:
     * 2048000 kB". Returns null if the file cannot be opened or read, since every error is
     * swallowed.
     */
    private static String readMemInfoLine() {
        String memInfoLine = null;
        try (RandomAccessFile memInfo = new RandomAccessFile("/proc/meminfo", "r")) {
            memInfoLine = memInfo.readLine();
        } catch (Exception ignore) {
        } catch (Throwable ignore) {
        }
        return memInfoLine;
    }

    private static long parseMemInfoTotal() {
        long total = 0;

        String line = readMemInfoLine();

        // Group 1 is the first run of digits and group 2 is the last two characters ending in B.
        // For "MemTotal: 2048000 kB" these are "2048000" and "kB", so the result is 2048000 * 1024
        // = 2097152000 bytes.
        String pattern = "(\\d+).*(.B$)";
        Matcher matcher = Pattern.compile(pattern).matcher(line);
        matcher.find();

        String value = matcher.group(1);
        String unit = matcher.group(2);
        AppLog.d("memory", value + ", " + unit);
        total = Long.parseLong(value);
        // The match ignores case, so "kB" takes the kb branch. A unit outside gb, mb and kb leaves
        // the raw number unscaled.
        if (unit.equalsIgnoreCase("gb")) {
            total = total * 1024 * 1024 * 1024;
        } else if (unit.equalsIgnoreCase("mb")) {
            total = total * 1024 * 1024;
        } else if (unit.equalsIgnoreCase("kb")) {
            total = total * 1024;
        }
        return total;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long getTotalMemFromManager() {
        ActivityManager activityManager = (ActivityManager) ApplicationEx.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * The figure comes from the system's own snapshot at call time and can change between calls.
     */
    public static long available() {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static long total() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return parseMemInfoTotal();
        } else {
            return getTotalMemFromManager();
        }
    }

}
