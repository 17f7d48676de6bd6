package antivirus2018.booster.cleaner.common;

import java.util.Locale;

/**
 * Battery figures as the battery statistics give them: shares 0-1, power in mW, drain in percent of a full
 * battery per hour.
 */
public class BatteryFormatter {

    public static String percentFormat(double share) {
        return percentFormatPrecise(share, 1);
    }

    public static String percentFormatPrecise(double share, int decimals) {
        return String.format(Locale.getDefault(), "%." + decimals + "f%%", share * 100);
    }

    public static String powerFormat(double milliwatts) {
        return String.format(Locale.getDefault(), "%.0fmW", milliwatts);
    }

    public static String drainFormat(double percentPerHour) {
        return String.format(Locale.getDefault(), "%.1f%%/h", percentPerHour);
    }
}
