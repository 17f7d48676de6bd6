// Replacement for the lock-screen library's pattern input: a size x size grid of dots joined by
// dragging a finger; the pattern is the string of cell indexes ('0' + row * size + column).
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private int size = 3;
    private final List<Integer> cells = new ArrayList<Integer>();
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float touchX, touchY;
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSize(int size) {
        this.size = size;
        clearPattern();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void clearPattern() {
        cells.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : cells) {
            sb.append((char) ('0' + cell));
        }
        return sb.toString();
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int cell) {
        float side = cellSize() * size;
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2
                + (cell % size + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        float side = cellSize() * size;
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2
                + (cell / size + 0.5f) * cellSize();
    }

    /** Index of the cell whose dot area holds the point, or -1. */
    private int hitCell(float x, float y) {
        float radius = cellSize() / 3;
        for (int i = 0; i < size * size; i++) {
            float dx = x - centerX(i), dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void addCell(int cell) {
        if (cells.isEmpty() && listener != null) {
            listener.onPatternStart();
        }
        cells.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                inProgress = true;
                // fall through: the touched cell counts
            case MotionEvent.ACTION_MOVE:
                int cell = hitCell(touchX, touchY);
                if (cell >= 0 && !cells.contains(cell)) {
                    addCell(cell);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                invalidate();
                if (!cells.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = cellSize();
        int color = displayMode == DisplayMode.Wrong ? 0xFFF44336 : 0xFFFFFFFF;
        linePaint.setColor(color);
        linePaint.setAlpha(160);
        linePaint.setStrokeWidth(cellSize / 12);
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), linePaint);
        }
        if (inProgress && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < size * size; i++) {
            boolean selected = cells.contains(i);
            dotPaint.setColor(selected ? color : 0xB0FFFFFF);
            canvas.drawCircle(centerX(i), centerY(i), selected ? cellSize / 7 : cellSize / 12, dotPaint);
        }
    }
}
