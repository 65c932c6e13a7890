/*
 * When the WebView finishes a page, scrolls it to the saved position if one was given, then tells
 * the callback the page is loaded.
 */
package net.r401.android.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the callback when a page has loaded; built with a line, it first scrolls the view there.
 */
public class NestedArticleViewClient extends WebViewClient {
    private final ArticleViewCallback callback;
    private final int line;

    public NestedArticleViewClient(ArticleViewCallback callback) {
        this(callback, 0);
    }

    public NestedArticleViewClient(ArticleViewCallback callback, int line) {
        this.callback = callback;
        this.line = line;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 0, the one-argument default, leaves the page where it is; the scroll comes before
        // onPageLoaded, so the screen sees the restored position.
        if (line > 0) {
            view.scrollTo(0, line);
        }
        callback.onPageLoaded();
    }
}
