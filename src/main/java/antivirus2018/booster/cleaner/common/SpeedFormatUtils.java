/*
 * Turns byte counts and durations into per-second speeds and formats them as text ending in "/s".
 * NumberFormatUtil is used for the size units, and ApplicationEx supplies the application context.
 * speedToStringForColor also splits the number from its unit so the unit can be drawn in its own
 * color.
 */
package antivirus2018.booster.cleaner.common;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import antivirus2018.booster.cleaner.app.ApplicationEx;

public class SpeedFormatUtils {

    /**
     * Multiplying before dividing keeps integer precision, e.g. 5000 bytes over 2000 ms gives 1000
     * * 5000 / 2000 = 2500. A zero duration gives 0 instead of a division by zero.
     */
    public static long bytesPerSecondSpeed(long byteSize, long durationMillis) {
        if (durationMillis != 0) {
            return 1000 * byteSize / durationMillis;
        }
        return 0L;
    }

    /**
     * 字节数速度转成字符串速度
     */
    public static String speedToString(long speed) {
        Context context = ApplicationEx.getInstance().getApplicationContext();
        return NumberFormatUtil.formatFileSize(context, speed, "0B") + "/s";
    }

    /**
     * 字节数速度转成字符串速度
     */
    public static String speedToStringCeil(long speed) {
        Context context = ApplicationEx.getInstance().getApplicationContext();
        return NumberFormatUtil.formatSizeByteNoPoint(context, speed, true) + "/s";
    }

    public static SpannableStringBuilder speedToStringForColor(long speed, final int color) {
        Context context = ApplicationEx.getInstance().getApplicationContext();
        // The code expects at least two parts: the number in parts[0] and its unit in parts[1].
        String[] parts = NumberFormatUtil.formatSizeByteToArray(context, speed, true);
        parts[1] = parts[1] + "/s";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString unitSpan = new SpannableString(parts[1]);
        // The click handler does nothing. The span is used only through updateDrawState, which
        // resolves color as a resource id and removes the underline.
        unitSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(color));
                ds.setUnderlineText(false);
            }
        }, 0, unitSpan.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The result is the number, a space, then the colored unit with its "/s" suffix.
        builder.append(parts[0] + " ").append(unitSpan);
        return builder;
    }
}
