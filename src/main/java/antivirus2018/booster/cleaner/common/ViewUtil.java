package antivirus2018.booster.cleaner.common;

import android.content.res.Resources;
import android.util.TypedValue;

public class ViewUtil {

    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
