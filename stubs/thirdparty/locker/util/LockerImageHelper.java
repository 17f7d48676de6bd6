// Replacement for the lock-screen library's image helper: draws a 3x3 unlock pattern (cell
// indexes as PatternView.getPatternString gives them) into a PNG file for the recovery e-mail.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LockerImageHelper {
    private static final int GRID = 3;

    /** Returns the PNG's path, or "" when it could not be written. */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float cell = sizePx / (float) GRID;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(cell / 10);
        paint.setColor(0xFF1E88E5);
        for (int i = 1; i < pattern.length; i++) {
            int from = pattern[i - 1] - '0', to = pattern[i] - '0';
            canvas.drawLine((from % GRID + 0.5f) * cell, (from / GRID + 0.5f) * cell,
                    (to % GRID + 0.5f) * cell, (to / GRID + 0.5f) * cell, paint);
        }
        for (int i = 0; i < GRID * GRID; i++) {
            paint.setColor(0xFF9E9E9E);
            canvas.drawCircle((i % GRID + 0.5f) * cell, (i / GRID + 0.5f) * cell, cell / 10, paint);
        }
        if (pattern.length > 0) {
            // the start cell gets a ring so the direction can be read
            int start = pattern[0] - '0';
            paint.setColor(0xFF43A047);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((start % GRID + 0.5f) * cell, (start / GRID + 0.5f) * cell, cell / 4, paint);
        }
        File file = new File(context.getCacheDir(), "locker_pattern.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
