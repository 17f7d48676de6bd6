/*
 * Draws a filled rounded rectangle whose width follows a clamped progress value. Each setter
 * stores its value and invalidates, so onDraw repaints from the fields alone.
 */
package antivirus2018.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery level fill: a rounded block from the left, progress / maxProgress of the width.
 */
public class PowerBoostProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float maxProgress = 100f;
    private float progress;

    public PowerBoostProgressBar(Context context) {
        super(context);
        paint.setColor(0x7A00C858);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x7A00C858);
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamped to 0..maxProgress as the maximum stands at this call; a later setMaxProgress
        // does not re-clamp it.
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing for a zero or negative maximum, which would otherwise divide by zero
        // below.
        if (maxProgress <= 0) {
            return;
        }
        float r = getHeight() / 8f;
        // Example: width 200, progress 40 and max 100 give a fill 80 wide; the corner radius is an
        // eighth of the height.
        rect.set(0, 0, getWidth() * progress / maxProgress, getHeight());
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
