/*
 * Draws a full background ring and, over it, an arc of progress * 3.6 degrees. setProgress redraws
 * at once and also records the value as the last target. setProgressAnim only moves that last
 * target into the start and stores a new one; nothing changes on screen until startCustomAnimation
 * animates progress between the two.
 */
package antivirus2018.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Ring progress, 0..100: a background ring with an arc from startAngle. setProgressAnim queues a
 * target; startCustomAnimation moves from the previous target to it.
 */
public class CircleProgressBar extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private int startAngle = -90;
    private boolean clockwise = true;
    private int animFrom;
    private int animTo;
    private long animationDuration = 1000;
    private Animation.AnimationListener animationListener;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default ring width is 4 dp converted to pixels with the screen density.
        float width = 4 * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{bgPaint, progressPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
        }
        // Only the progress arc gets round ends; the background ring is a closed circle.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setColor(0x3DFFFFFF);
        progressPaint.setColor(0xFF17E269);
    }

    public void setProgress(int value) {
        progress = Math.max(0, Math.min(100, value));
        // Keeping animTo in step means the next setProgressAnim starts from the value now shown.
        // For example, setProgress(30) then setProgressAnim(80) animates 30 to 80, and a further
        // setProgressAnim(50) animates 80 to 50.
        animTo = (int) progress;
        invalidate();
    }

    public void setCirclePaintColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setCircleWidth(int width) {
        bgPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setStartAngle(int angle) {
        startAngle = angle;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setProgressAnim(int target) {
        animFrom = animTo;
        // The target is stored as given, without the 0..100 clamp that setProgress applies.
        animTo = target;
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    public void startCustomAnimation() {
        // Copies are taken so that setProgressAnim calls made while this animation runs do not
        // change its ends.
        final int from = animFrom;
        final int to = animTo;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime runs from 0 to 1, so halfway from 30 to 80 gives 55. progress
                // is a float, so the arc moves smoothly between whole values.
                progress = from + (to - from) * interpolatedTime;
                invalidate();
            }
        };
        animation.setDuration(animationDuration);
        animation.setAnimationListener(animationListener);
        // Stops any earlier animation on this view before the new one starts.
        clearAnimation();
        startAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring sits in the centred square and is inset by half the stroke, so the stroke stays
        // inside the view. For a 200 x 100 view with an 8 px stroke the oval is 54..146 across and
        // 4..96 down. The inset uses the progress stroke width, which setCircleWidth keeps equal
        // to the background one.
        float half = progressPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        oval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(oval, 0, 360, false, bgPaint);
        // Each percent is 3.6 degrees. The default start angle of -90 is the top of the ring, and
        // a counter-clockwise ring negates the sweep.
        float sweep = progress * 3.6f;
        canvas.drawArc(oval, startAngle, clockwise ? sweep : -sweep, false, progressPaint);
    }
}
