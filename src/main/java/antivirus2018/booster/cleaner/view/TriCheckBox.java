/*
 * A custom-drawn three-state check box that toggles itself on click and notifies a listener. Taps
 * go through onClick, which computes the new state and reports old and new. setCheckStatus sets
 * any state, including half-checked, without notifying. onMeasure asks for a 24dp square, and
 * onDraw redraws the current state from scratch on each pass.
 */
package antivirus2018.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Check box with three states: STATUS_CHECKED (1), STATUS_HALF_CHECKED (2), STATUS_UNCHECKED (3).
 * A tap turns a checked box unchecked and any other box checked; only taps reach the listener.
 */
public class TriCheckBox extends View implements View.OnClickListener {
    public static final int STATUS_CHECKED = 1;
    public static final int STATUS_HALF_CHECKED = 2;
    public static final int STATUS_UNCHECKED = 3;

    public interface StatusListener {
        void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path mark = new Path();
    /**
     * Starts checked, so a first tap unchecks.
     */
    private int status = STATUS_CHECKED;
    private StatusListener listener;

    public TriCheckBox(Context context) {
        this(context, null);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own click listener; a caller's later setOnClickListener would replace
        // the toggling.
        setOnClickListener(this);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public int getCheckStatus() {
        return status;
    }

    public void setCheckStatus(int status) {
        // No range check: a value other than the three constants draws as checked, since onDraw
        // only tests for UNCHECKED and HALF_CHECKED.
        this.status = status;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        int old = status;
        // Half-checked is not checked, so a tap on it turns it checked.
        setCheckStatus(old == STATUS_CHECKED ? STATUS_UNCHECKED : STATUS_CHECKED);
        if (listener != null) {
            listener.onStatusChanged(this, old, status);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24dp in pixels, for example 48 at density 2. resolveSize keeps that unless the parent's
        // spec caps or fixes the size.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        // The box side leaves 3dp on each side: a 48x48 view at density 2 gives s = 36 and l = t =
        // 6.
        float s = Math.min(getWidth(), getHeight()) - 6 * d;
        float l = (getWidth() - s) / 2, t = (getHeight() - s) / 2;
        box.set(l, t, l + s, t + s);
        paint.setStrokeWidth(2 * d);
        if (status == STATUS_UNCHECKED) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFB0B7C3);
            canvas.drawRoundRect(box, 3 * d, 3 * d, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF00C858);
        canvas.drawRoundRect(box, 3 * d, 3 * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        if (status == STATUS_HALF_CHECKED) {
            canvas.drawLine(l + s * 0.25f, t + s / 2, l + s * 0.75f, t + s / 2, paint);
        } else {
            mark.reset();
            mark.moveTo(l + s * 0.22f, t + s * 0.52f);
            mark.lineTo(l + s * 0.42f, t + s * 0.72f);
            mark.lineTo(l + s * 0.78f, t + s * 0.32f);
            canvas.drawPath(mark, paint);
        }
    }
}
