package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {

    private static Intent batteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The battery's temperature in whole degrees Celsius (the broadcast gives tenths of a degree).
     */
    public static int getDeviceTemperature(Context context) {
        Intent status = batteryStatus(context);
        return status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    /**
     * The design capacity in mAh from the phone's power profile; failing that, the charge counter scaled to
     * a full battery; 0 when neither is known.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = powerProfile.getConstructor(Context.class).newInstance(context);
            double capacity = (Double) powerProfile.getMethod("getBatteryCapacity").invoke(profile);
            if (capacity > 0) {
                return capacity;
            }
        } catch (Exception e) {
        }
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int chargeMicroAh = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return chargeMicroAh > 0 && level > 0 ? chargeMicroAh / 10.0 / level : 0;
    }

    /**
     * Minutes that the remaining charge lasts longer when each percent of it gains {@code extendMin} minutes.
     */
    public static int availBatteryTime(Context context, int extendMin) {
        Intent status = batteryStatus(context);
        int level = status == null ? 0 : status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = status == null ? 100 : status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale <= 0 ? 0 : level * 100 / scale * extendMin;
    }
}
