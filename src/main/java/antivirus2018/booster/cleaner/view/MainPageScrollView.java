package antivirus2018.booster.cleaner.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.avasto.antivirus.R;

import java.util.Map;

/**
 * Home page card list that scrolls over the page header. Its content starts with a transparent
 * stub (R.id.layout_stub) as tall as the header; on release it snaps either back to the top
 * (ALIGN_TOP, 3) or up to the cards (ALIGN_CARDS, 4). Stub views inside the content pass their
 * clicks to the header views they cover, and the shadow brother view darkens as the cards rise.
 */
public class MainPageScrollView extends ScrollView {
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_CARDS = 4;

    public interface ScrollListener {
        void onScroll(int scrollPosition, int tabAlignType, boolean fullyAligned);
    }

    private ScrollListener listener;
    private View content;
    /** The transparent stub as tall as the header (R.id.layout_stub), if the content has one. */
    private View stub;
    private View shadowBrotherView;
    private int alignType = ALIGN_TOP;
    private boolean touching;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public void prepareContent(Activity activity, View content) {
        this.content = content;
        stub = content.findViewById(R.id.layout_stub);
        removeAllViews();
        addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setShadowBrotherView(View view) {
        shadowBrotherView = view;
        updateShadow();
    }

    /** Maps stub ids inside the content to the header views whose clicks they stand for. */
    public void bindStubAction(Map<Integer, View> actions) {
        for (Map.Entry<Integer, View> entry : actions.entrySet()) {
            View stubView = content.findViewById(entry.getKey());
            final View target = entry.getValue();
            if (stubView == null || target == null) {
                continue;
            }
            stubView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.performClick();
                }
            });
        }
    }

    public View getStubView(int id) {
        return content.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(Class<T> type, int id) {
        return (T) findViewById(id);
    }

    /** Scroll offset at which the cards reach the top: the stub height, or the most it can scroll. */
    private int cardsOffset() {
        int max = content == null ? 0 : Math.max(0, content.getHeight() - getHeight());
        return stub == null ? max : Math.min(stub.getHeight(), max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                snap();
                break;
        }
        return handled;
    }

    private void snap() {
        int target = cardsOffset();
        int y = getScrollY();
        if (y >= target) {
            alignType = ALIGN_CARDS;
            report();
            return;
        }
        // Going up past a fifth of the way, or down less than four fifths back, lands on the cards.
        boolean toCards = alignType == ALIGN_CARDS ? y > target * 4 / 5 : y > target / 5;
        alignType = toCards ? ALIGN_CARDS : ALIGN_TOP;
        smoothScrollTo(0, toCards ? target : 0);
        report();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!touching) {
            int target = cardsOffset();
            if (t >= target && target > 0) {
                alignType = ALIGN_CARDS;
            } else if (t == 0) {
                alignType = ALIGN_TOP;
            }
        }
        updateShadow();
        report();
    }

    private void report() {
        if (listener == null) {
            return;
        }
        int y = getScrollY();
        boolean aligned = alignType == ALIGN_CARDS ? y >= cardsOffset() : y == 0;
        listener.onScroll(y, alignType, aligned && !touching);
    }

    private void updateShadow() {
        if (shadowBrotherView != null) {
            int target = cardsOffset();
            shadowBrotherView.setAlpha(target <= 0 ? 0f : Math.min(1f, getScrollY() / (float) target));
        }
    }
}
