/*
 * Lets a screen react to a story view's events: page load, taps, flings, drags, pulls past either
 * end, and where the scroll position stands.
 */
package net.r401.android.view;

/**
 * What a NestedArticleView and its client report to the screen that shows them.
 */
public interface ArticleViewCallback {
    void onPageLoaded();

    void onTap();

    void onFling(int velocityY);

    void onDragUp();

    void onDragDown();

    void onReleaseTop();

    void onPullTop(int over);

    void onReleaseBottom();

    void onPullBottom(int over);

    void onAtTop();

    void onNearTop();

    void onMiddle();

    void onAtBottom();

    void onScrollReset();
}
