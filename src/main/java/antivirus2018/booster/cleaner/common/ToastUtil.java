package antivirus2018.booster.cleaner.common;

import android.widget.Toast;

import antivirus2018.booster.cleaner.app.ApplicationEx;

public class ToastUtil {

    public static void showToast(int resId, int duration) {
        showToast(ResourceUtil.getString(resId), duration);
    }

    public static void showToast(String text, int duration) {
        Toast.makeText(ApplicationEx.getInstance(), text, duration).show();
    }
}
