package antivirus2018.booster.cleaner.common;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sizes in bytes shown with 1024-based units (B, KB, MB, GB, TB), numbers in the phone's locale.
 */
public class NumberFormatUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatLocaleInteger(long value) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    /**
     * The size split into its number and its unit. With {@code decimal} the number keeps one decimal above 1 KB.
     */
    public static String[] formatSizeByteToArray(Context context, long size, boolean decimal) {
        double value = Math.max(size, 0L);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = decimal && unit > 0 ? String.format(Locale.getDefault(), "%.1f", value) : formatLocaleInteger(Math.round(value));
        return new String[]{number, UNITS[unit]};
    }

    public static String formatSizeByteNoPoint(Context context, long size, boolean withUnit) {
        String[] parts = formatSizeByteToArray(context, size, false);
        return withUnit ? parts[0] + parts[1] : parts[0];
    }

    /**
     * A size of 0 or less shows the given zero text, if any.
     */
    public static String formatFileSize(Context context, long size, boolean decimal, String... zeroText) {
        if (size <= 0L && zeroText.length > 0) {
            return zeroText[0];
        }
        String[] parts = formatSizeByteToArray(context, size, decimal);
        return parts[0] + parts[1];
    }

    public static String formatFileSize(Context context, long size, String zeroText) {
        return formatFileSize(context, size, true, zeroText);
    }
}
