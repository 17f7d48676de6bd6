/*
 * Relays scroll changes and touch events to one listener. onScrollChanged updates the direction
 * from each vertical change and reports with a null event. onTouchEvent reports after the scroll
 * view has handled the touch, passing the current offset as new and the offset at the previous
 * touch as old, then records the current offset for the next touch.
 */
package antivirus2018.booster.cleaner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll offset with the touch event behind it. scrollStatus is
 * STATUS_UP (4) when the last move scrolled the content up, STATUS_DOWN (3) otherwise.
 */
public class ObservableScrollView extends ScrollView {
    public static final int STATUS_DOWN = 3;
    public static final int STATUS_UP = 4;

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt, MotionEvent event, int scrollStatus);
    }

    private ScrollViewListener scrollViewListener;
    private int scrollStatus = STATUS_DOWN;
    private int lastReportedY;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only a vertical change updates the direction, so a horizontal-only change keeps the last
        // one. Example: t 120 with oldt 80 means the offset grew, which gives STATUS_UP.
        if (t != oldt) {
            scrollStatus = t > oldt ? STATUS_UP : STATUS_DOWN;
        }
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt, null, scrollStatus);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, getScrollX(), getScrollY(), getScrollX(), lastReportedY, ev, scrollStatus);
        }
        // Recorded after reporting, so the next touch's oldt is the offset at this touch, not at
        // the last scroll callback.
        lastReportedY = getScrollY();
        return handled;
    }
}
