/*
 * Lets a WebView share its vertical drags with a nested-scrolling parent and reports its scroll
 * position to an ArticleViewCallback. A press starts a nested scroll, each move first offers its
 * distance to the parent, and release or cancel stops it; onScrollChanged then sorts every new
 * scroll top into at top, at bottom, within the first view height, or further down. The callback
 * is given through set() and may be null, in which case no positions are reported.
 */
package net.r401.android.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so the app bar moves with it, and that tells its
 * callback where its scroll position stands.
 */
public class NestedArticleView extends WebView {
    private ArticleViewCallback callback;
    /**
     * Scratch arrays reused on every move so dispatchNestedPreScroll allocates nothing; index 1
     * holds the vertical value.
     */
    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];
    /**
     * Y of the previous touch event, so each move yields only the distance since the last one.
     */
    private float lastY;

    public NestedArticleView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public NestedArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    public void set(ArticleViewCallback callback) {
        this.callback = callback;
    }

    /**
     * The largest scroll position: the content's height less the view's.
     */
    public float getBottomY() {
        // getContentHeight is scaled by density first: 1000 at density 2 in an 800px view gives
        // 1200, and content shorter than the view gives 0.
        return Math.max(0f, getContentHeight() * getResources().getDisplayMetrics().density - getHeight());
    }

    /**
     * Scrolls distance pixels down (direction 1) or up (direction -1) over delay milliseconds.
     */
    public void animateScrollBy(int distance, int direction, int delay) {
        // Only the top is clamped, at 0: from 100 with distance 300 and direction -1 the target is
        // 0, not -200.
        int target = Math.max(0, getScrollY() + distance * direction);
        ObjectAnimator.ofInt(this, "scrollY", getScrollY(), target).setDuration(delay).start();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive dy, the scroll direction: lastY 500 and now
                // 480 gives 20.
                int dy = (int) (lastY - event.getY());
                lastY = event.getY();
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    // When the parent consumed part of the move and shifted this view, the event
                    // is moved by the same offset so the distance is measured in the view's new
                    // position.
                    event.offsetLocation(0, offset[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback == null) return;
        // Checked in this order, so a scroll of 0 is at top even when the content fits and
        // getBottomY is also 0; below the bottom, anything within one view height of the top
        // counts as near top.
        if (t <= 0) {
            callback.onAtTop();
        } else if (t >= getBottomY()) {
            callback.onAtBottom();
        } else if (t < getHeight()) {
            callback.onNearTop();
        } else {
            callback.onMiddle();
        }
    }
}
