/*
 * Turns ListView scroll events into ScrollListViewCallback calls. setCallback stores the callback
 * and row count and registers this view as its own scroll listener, so nothing is reported before
 * it is called. onScroll then chooses start, end or middle, and compares the first visible row
 * with the one seen last to tell the direction.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that tells its callback whether it is at its start, its end or in the middle, and
 * whether the last scroll moved the rows up or down.
 */
public class ScrollListView extends ListView implements AbsListView.OnScrollListener {
    private ScrollListViewCallback callback;
    private int itemCount;
    private int lastFirst = 0;

    public ScrollListView(Context context) {
        super(context);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(ScrollListViewCallback callback, int itemCount) {
        this.callback = callback;
        this.itemCount = itemCount;
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
        if (callback == null || itemCount == 0 || visibleCount == 0) return;
        // Start needs row 0 shown with its top not cut off; visibleCount above 0 means child 0
        // exists.
        if (first == 0 && getChildAt(0).getTop() >= 0) {
            callback.onAtStart();
        } else if (first + visibleCount >= totalCount) {
            callback.onAtEnd();
        } else {
            callback.onMiddle();
            // Direction is reported only in the middle; lastFirst is updated on every call, so
            // coming back from either end compares against the right row.
            if (first > lastFirst) callback.onSwipeUp();
            if (first < lastFirst) callback.onSwipeDown();
        }
        lastFirst = first;
    }
}
