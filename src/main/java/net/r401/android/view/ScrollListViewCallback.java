/*
 * Implemented by the screen holding a ScrollListView; its onScroll picks which one to call.
 */
package net.r401.android.view;

/**
 * Where a ScrollListView stands after a scroll, and which way it went.
 */
public interface ScrollListViewCallback {
    void onAtEnd();

    void onAtStart();

    void onSwipeDown();

    void onMiddle();

    void onSwipeUp();
}
