/*
 * Draws a rounded track, then up to two rounded segments that together cover the progress, split
 * at the lesser of progress and firstLevel.
 */
package antivirus2018.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar, 0..100, on a faint track. The part up to firstLevel uses the first colour and
 * the part beyond it the second, so with the default firstLevel 0 the whole bar is second colour.
 */
public class BoostColorProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;
    private int firstLevel;
    private int firstProgressColor = 0x7AFFFFFF;
    private int secondProgressColor = 0x7AFFFFFF;
    private int trackColor = 0x1FFFFFFF;

    public BoostColorProgressBar(Context context) {
        super(context);
    }

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Progress is clamped to 0..100, so 150 draws as 100. firstLevel is stored as given.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFirstLevel(int firstLevel) {
        this.firstLevel = firstLevel;
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        firstProgressColor = color;
        invalidate();
    }

    public void setScoendProgressColor(int color) {
        secondProgressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor(trackColor);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        // With width 200, progress 60 and firstLevel 30, split is 60 px and end is 120 px. The
        // first colour then covers 0..60 and the second 60..120. If firstLevel is at or above
        // progress, split equals end and only the first segment is drawn.
        float split = w * Math.min(progress, firstLevel) / 100f;
        float end = w * progress / 100f;
        // Empty segments are skipped. Each drawn segment uses radius h/2, so the join between the
        // two colours is rounded as well.
        if (split > 0) {
            paint.setColor(firstProgressColor);
            rect.set(0, 0, split, h);
            canvas.drawRoundRect(rect, r, r, paint);
        }
        if (end > split) {
            paint.setColor(secondProgressColor);
            rect.set(split, 0, end, h);
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }
}
