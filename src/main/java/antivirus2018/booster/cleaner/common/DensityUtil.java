/*
 * Reads display metrics and configuration through the Application instance, and storage sizes
 * through StatFs on the data directory and on external storage. Each volume's total and free sizes
 * feed usedPercent, which every percent method calls. External storage counts as zero bytes when
 * it is not mounted, so its percent comes out as 0 and never divides by zero.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import antivirus2018.booster.cleaner.app.ApplicationEx;

import java.io.File;

/**
 * Screen and storage figures of the phone. Sizes are in bytes, percents are the used share (0-100, with fractions).
 */
public class DensityUtil {

    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int dp2Px(float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel; for example, 10
        // dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static float px2Dp(float px) {
        return px / metrics().density;
    }

    public static boolean isScreenLandscap() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static long totalSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // The long getters keep the product from overflowing int on large volumes.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    private static long freeSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Available blocks are the ones apps may use, which can be fewer than all the free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    private static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getTotalRomSize() {
        return totalSize(Environment.getDataDirectory());
    }

    public static long getAvailableRomSize() {
        return freeSize(Environment.getDataDirectory());
    }

    public static long getExternalSDCardTotalSize() {
        return hasSDCard() ? totalSize(Environment.getExternalStorageDirectory()) : 0L;
    }

    public static long getExternalSDCardFressSize() {
        return hasSDCard() ? freeSize(Environment.getExternalStorageDirectory()) : 0L;
    }

    private static double usedPercent(long total, long free) {
        // A zero total gives 0 instead of dividing by zero. For example, a total of 64 GB with 16
        // GB free gives 75.0.
        return total <= 0L ? 0 : (total - free) * 100.0 / total;
    }

    public static double romPercent() {
        return usedPercent(getTotalRomSize(), getAvailableRomSize());
    }

    public static double sdcardPercent() {
        return usedPercent(getExternalSDCardTotalSize(), getExternalSDCardFressSize());
    }

    /**
     * Used share of the phone's storage and SD card together.
     */
    public static double storagePercent() {
        // Summing the volumes before dividing weights each one by its size. For example, 64 GB
        // with 16 GB free plus 32 GB with 24 GB free gives 56 * 100 / 96, about 58.3, not the 50
        // that averaging 75 and 25 would give.
        return usedPercent(getTotalRomSize() + getExternalSDCardTotalSize(), getAvailableRomSize() + getExternalSDCardFressSize());
    }
}
