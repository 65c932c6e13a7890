/*
 * Checks the story screen end to end: a test writes the view-mode preference, calls start(), taps
 * a list row, and then inspects the Robolectric shadow of the NestedArticleView to see what the
 * story fragment loaded. In view mode 2 the page is handed over as data through
 * loadDataWithBaseURL. With no mode written it is loaded straight by URL. openStory and shownHtml
 * assume the fragment returned by article() already has its view. Preferences are written before
 * start(), so the screens that read them find them set.
 */
package net.r401.ss2ch.viewer;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.common.LocalBroadCast;
import net.r401.android.view.NestedArticleView;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The story jobs, from a row of the start list.
 */
public class ArticleJobsTest extends AppTestBase {

    /**
     * commit() writes synchronously, so the value is stored before start() builds the screens that
     * read it; apply() would only queue the write.
     */
    private void viewMode(int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(UserConfigParam.SP1_VIEW_MODE.key, mode).commit();
    }

    private NestedArticleView webView() {
        // requireView throws while the fragment has no view, so call this only after openStory has
        // waited for a load.
        return article().requireView().findViewById(R.id.webview);
    }

    private ShadowWebView shadowWeb() {
        return shadowOf(webView());
    }

    /** Opens row n and waits until its page is in the WebView. */
    private Item openStory(int n) {
        // The item is read before the tap, while the list still shows it, so the caller keeps the
        // row's data after the story replaces the list.
        Item item = rows().get(n);
        tapRow(n);
        // Waits for either load path: mode 2 records a loadDataWithBaseURL call and the URL mode
        // records loadUrl, so one helper serves every mode.
        waitUntil(() -> article() != null && article().getView() != null
                && (shadowWeb().getLastLoadDataWithBaseURL() != null || shadowWeb().getLastLoadedUrl() != null));
        return item;
    }

    private String shownHtml() {
        // Only valid after a data load; if the story was loaded by URL the last data load is null
        // and this throws.
        return shadowWeb().getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void modeTwoFetchesCutsAndRestylesTheStory() {
        viewMode(2);
        start();
        Item item = openStory(0);
        // Opening the story marks it read in the database; loadItem re-reads the stored row to
        // prove it.
        assertTrue(DatabaseHelper.getInstance(context).loadItem(item, false).read);
        String html = shownHtml();
        // The story text must survive the cut, while the tracking, ad and related-article markers
        // and the user-select style must be gone.
        assertTrue(html.contains("今日も静かな一日だった。"));
        assertTrue(html.contains("<div id=\"aanovel\">"));
        assertFalse(html.contains("tracking"));
        assertFalse(html.contains("広告"));
        assertFalse(html.contains("関連記事"));
        assertFalse(html.contains("-webkit-user-select: none"));
        // The base URL is the story's own URL, so relative links in the cut page still resolve
        // against the source.
        assertEquals(item.url, shadowWeb().getLastLoadDataWithBaseURL().baseUrl);
        // The fetched page is also cached under the item id.
        assertTrue(new Cache(context, String.valueOf(item.itemId)).hasContent());

        // A full stop and restart of the activity must leave the story screen still reacting to
        // status broadcasts.
        controller.pause().stop().restart().start().resume();
        // A 404 status sent over LocalBroadCast must turn into the error title on the story
        // screen.
        new LocalBroadCast(context).sendStatus(404);
        idle();
        assertEquals(context.getString(R.string.mess_title_error),
                ((TextView) article().requireView().findViewById(R.id.message_title)).getText().toString());
    }

    @Test
    public void modeOneRefreshesTheItemAndLoadsItsUrl() {
        // No view mode is written, so the story is loaded by its URL rather than as data.
        start();
        Item item = openStory(1);
        assertEquals(item.url, shadowWeb().getLastLoadedUrl());
        assertFalse(webView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void textSettingsApplyAtOnceAndAreSaved() {
        viewMode(2);
        start();
        openStory(0);
        // idle lets the text panel appear before its buttons are clicked.
        shadowOf(activity).clickMenuItem(R.id.action_font);
        idle();
        // One press of plus must store 15 under font_size and reach the open page through a loaded
        // URL that sets style.fontSize, with no refetch.
        click(R.id.button_font_size_plus);
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(context).getInt("font_size", 0));
        assertTrue(shadowWeb().getLastLoadedUrl().contains("style.fontSize=15"));
        // Margin minus stores 20 and pushes a 20px padding to the page the same way.
        click(R.id.button_margin_minus);
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(context).getInt("margin", 0));
        assertTrue(shadowWeb().getLastLoadedUrl().contains("padding=\"20px\""));
    }

    @Test
    public void viewModeReopensTheStoryInTheNewMode() {
        start();
        openStory(0);
        // In URL mode nothing has been loaded as data yet.
        assertEquals(null, shadowWeb().getLastLoadDataWithBaseURL());
        shadowOf(activity).clickMenuItem(R.id.action_mode);
        idle();
        ((RadioButton) activity.findViewById(R.id.view_mode2)).performClick();
        idle();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("view_mode", 0));
        // The reload runs asynchronously, so the test waits instead of asserting at once.
        waitUntil(() -> shadowWeb().getLastLoadDataWithBaseURL() != null);
        assertTrue(shownHtml().contains("今日も静かな一日だった。"));
        assertEquals(null, activity.findViewById(R.id.view_mode2));
    }

    @Test
    public void leavingSavesTheLineAndTheBookmarkReturnsThere() {
        viewMode(2);
        start();
        Item item = openStory(0);
        // A real WebView reports the base URL of loaded data as its URL; Robolectric's needs telling.
        shadowWeb().pushEntryToHistory(item.url);
        // 600 is the offset that leaving the story must save as the reading line.
        webView().scrollTo(0, 600);
        activity.onBackPressed();
        idle();
        // A null article() proves back closed the story fragment.
        assertEquals(null, article());

        openStory(0);
        // Robolectric's web view does not call its client by itself, so onPageFinished is fired
        // directly; the bookmark shows only after a finished page.
        shadowWeb().getWebViewClient().onPageFinished(webView(), item.url);
        View bookmark = article().requireView().findViewById(R.id.bookkmark);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        // The tap must scroll back to the saved 600 and hide the bookmark.
        bookmark.performClick();
        assertEquals(600, webView().getScrollY());
        assertEquals(View.GONE, bookmark.getVisibility());
    }

    @Test
    public void swappedVolumeKeysScrollTheOtherWay() {
        viewMode(2);
        // Value "2" swaps the volume keys, so volume up scrolls down here; idleFor gives the
        // scroll a second on the main looper.
        setPref(UserConfigParam.SP_USE_VOLUME_BUTTON, "2");
        start();
        openStory(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(webView().getScrollY() > 0);
    }

    @Test
    public void volumeKeysScrollAndReloadFetchesAgain() throws Exception {
        viewMode(2);
        // Value "1" keeps the normal direction, so volume down scrolls down.
        setPref(UserConfigParam.SP_USE_VOLUME_BUTTON, "1");
        start();
        Item item = openStory(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(webView().getScrollY() > 0);

        // With a back history forced on, the back menu item must call goBack exactly once instead
        // of leaving the story.
        shadowWeb().setCanGoBack(true);
        shadowOf(activity).clickMenuItem(R.id.action_back);
        assertEquals(1, shadowWeb().getGoBackInvocations());

        Cache cache = new Cache(context, String.valueOf(item.itemId));
        // The cache is overwritten with other text, so a reload that only read the cache would
        // show that text instead of the story.
        cache.writeContent("<html><body>古い写し</body></html>");
        // The wait compares by identity, because every new data load records a new object even
        // when the HTML is the same.
        Object shown = shadowWeb().getLastLoadDataWithBaseURL();
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        waitUntil(() -> shadowWeb().getLastLoadDataWithBaseURL() != shown);
        // Both the page and the cache must hold the fetched story again, replacing the written
        // copy.
        assertTrue(shownHtml().contains("今日も静かな一日だった。"));
        assertTrue(cache.readContent().contains("今日も静かな一日だった。"));
    }
}
