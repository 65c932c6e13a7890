/*
 * Shows one Item's article in a NestedArticleView and keeps the reader's scroll position.
 * startLoading reads the user settings, then runs a loader on the io scheduler and handles its
 * result on the main thread. In view mode 2 the loader reads or fetches a parsed Article, which is
 * rendered locally as decorated HTML. Other modes only refresh the item's url and cssText and then
 * load that URL directly. The public setters push style changes into the loaded page as
 * JavaScript, and the view's scroll callbacks drive the bookmark button and nested scrolling
 * through scrollState.
 */
package net.r401.ss2ch.viewer.fragment.article;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import net.r401.android.UserAgent.Client;
import net.r401.android.UserAgent.ClientCacheHelper;
import net.r401.android.UserAgent.model.Article;
import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.UserAgent.worker.NoDecorator;
import net.r401.android.common.Logger;
import net.r401.android.common.Util;
import net.r401.android.common.ViewUnitConverter;
import net.r401.android.view.ArticleViewCallback;
import net.r401.android.view.NestedArticleView;
import net.r401.android.view.NestedArticleViewClient;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.article.UserAgent.model.ColorSet;
import net.r401.ss2ch.viewer.article.UserAgent.worker.DenbunDecorator;
import net.r401.ss2ch.viewer.article.UserAgent.worker.DenbunParser;
import net.r401.ss2ch.viewer.data.DataManager;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.BIConverter;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.fragment.BaseLoaderFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArticleFragment extends BaseLoaderFragment implements ArticleViewCallback {
    public static final String TAG = ArticleFragment.class.getSimpleName();

    /**
     * Argument item; the loaders overwrite its url and cssText, and line holds the saved scroll
     * offset restored from the database.
     */
    private Item item;
    private UserConfig userConfig;
    /**
     * Starts as an empty Article from onCreateView; only networkLoader replaces it, and
     * onCompleted reads its statusCode.
     */
    private Article article;
    private DatabaseHelper databaseHelper;

    /**
     * Mode 1 disables JavaScript, mode 2 renders parsed content locally, and any other value loads
     * the page URL with JavaScript on.
     */
    private int viewMode;
    private int fontSize;
    private int fontName;

    private float lineHeight;
    private int margin;
    private int viewScale;
    private int scrollDistance;
    private int scrollDelay;
    private ColorSet colorSet;

    private ImageView bookmarkButton;
    private NestedArticleView articleView;

    private Subscription subscription;
    /**
     * Set on every applySettings and cleared by the first onPageLoaded after it, so the WebView
     * history is cleared once per load.
     */
    private Boolean historyPending;

    /**
     * Scroll zone last reported by the view: 0 at start, 1 at top, 2 near top, 3 middle, 4 at
     * bottom; each handler acts only when the zone changes.
     */
    private int scrollState = 0;

    /**
     * The item is stored under "item", the key read back by onActivityCreated and
     * clearCacheAndReload.
     */
    public static ArticleFragment newInstance(final Item item) {
        final ArticleFragment fragment = new ArticleFragment();
        final Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applySettings() {
        // Defaults apply when a key is unset: mode 1, scale 100, font size 14, margin 24, font 0,
        // line height 1.6, white colour set.
        userConfig = new UserConfig(context);

        viewMode = userConfig.getInt(UserConfigParam.SP1_VIEW_MODE, 1);
        viewScale = userConfig.getInt(UserConfigParam.SP1_VIEW_SCALE, 100);
        fontSize = userConfig.getInt(UserConfigParam.SP1_FONT_SIZE, 14);
        margin = userConfig.getInt(UserConfigParam.SP1_MARGIN, 24);
        fontName = userConfig.getInt(UserConfigParam.SP1_FONT_NAME, 0);
        lineHeight = userConfig.getFloat(UserConfigParam.SP1_LINE_HEIGHT, 1.6f);
        colorSet = ColorSet.fromSpec(userConfig.getString(UserConfigParam.SP1_COLOR_SET, ColorSet.WHITE.getSpec()));

        // Must follow the fontSize read, because levels 1 and 4 derive the distance from it.
        scrollDistance = computeScrollDistance();

        articleView.getSettings().setSupportZoom(true);
        articleView.getSettings().setBuiltInZoomControls(false);
        // The setters below work through runScript, so they only take effect when JavaScript is
        // on, which is every mode except 1.
        articleView.getSettings().setJavaScriptEnabled(viewMode != 1);
        // Mode 2 keeps text zoom at 100 and sizes text through the fontSize given to the
        // decorator; other modes scale by viewScale.
        if(viewMode == 2) {
            articleView.getSettings().setTextZoom(100);
        } else {
            articleView.getSettings().setTextZoom(viewScale);
        }

        // A client built without a line number; loadArticleContent installs one that carries
        // item.line instead.
        articleView.setWebViewClient(new NestedArticleViewClient(this));

        historyPending = true;
        updateProgress(0);
    }

    /**
     * The button appears only when allowed and the saved offset exceeds 200, so a saved line of
     * 150 keeps it hidden.
     */
    private void updateBookmarkVisibility(final Boolean visiblePermission) {
        int vis = View.GONE;
        if (visiblePermission && item.line > 200) {
            vis = View.VISIBLE;
        }
        bookmarkButton.setVisibility(vis);
    }

    private void onBookmarkClick(final View view) {
        loadArticleContent();
    }

    /**
     * Returns to the saved position: in mode 2, or when the last saved URL is the article itself,
     * the page is already loaded, so it scrolls straight to item.line. Otherwise it loads the last
     * visited URL through a client given item.line.
     */
    private void loadArticleContent() {
        String lastUrl = databaseHelper.getLastUrl(item);
        // ブックマーク箇所へのスクロール
        if (viewMode == 2 || item.url.equals(lastUrl)) {
            articleView.scrollTo(0, item.line);
        } else {
            articleView.setWebViewClient(new NestedArticleViewClient(this, item.line));
            articleView.loadUrl(lastUrl);
        }
        bookmarkButton.setVisibility(View.GONE);
    }

    /**
     * The scroll level from config picks the distance, and the delay is 100 per level. With a 2000
     * px display, level 2 gives 600 and level 3 gives 1000. Level 1 is dpToPx(fontSize*6), 84 dp
     * at size 14, and level 4 is the display height less dpToPx(fontSize*4). Any other level keeps
     * 100.
     */
    private int computeScrollDistance() {
        int view_type = userConfig.getIntFromString(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL, 1);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int display_height = metrics.heightPixels;

        scrollDelay = 100 * view_type;

        int distance = 100;
        switch (view_type) {
            case 1:
                distance = ViewUnitConverter.dpToPx(fontSize * 6, context);
                break;
            case 2:
                distance = (int) (display_height * 0.3);
                break;
            case 3:
                distance = (int) (display_height * 0.5);
                break;
            case 4:
                distance = display_height - ViewUnitConverter.dpToPx( fontSize * 4,  context);
                break;
        }
        Logger.info(TAG, "SCROLL : " + distance);
        return distance;
    }

    /**
     * Loading a "javascript:" URL runs the code inside the current page instead of navigating.
     */
    private void runScript(final String js) {
        final String script = "javascript:" + js;
        articleView.loadUrl(script);
    }

    /**
     * Font index 1 maps to "AAfont"; every other value maps to sans-serif.
     */
    private String fontFamilyName(final int fontName) {
        String family = "sans-serif";
        if (fontName == 1) {
            family = "AAfont";
        }
        return family;
    }

    /**
     * The field feeds the next decorate call, and the script pads the live "aanovel" element with
     * the same value in px.
     */
    public void setMargin(final int margin) {
        this.margin = margin;
        final String script = "document.getElementById(\"aanovel\").style.padding=\"" + String.valueOf(this.margin) + "px\"; print();";
        runScript(script);
    }

    /**
     * Not stored in a field, so the next applySettings resets zoom to viewScale or 100.
     */
    public void setTextZoom(final int zoom) {
        articleView.getSettings().setTextZoom(zoom);
    }

    private void showLoadedContent() {
        Logger.info(TAG, "LOAD END: ");
        // The HTML is built from article.content using the current style fields. item.url is the
        // base URL, so relative links resolve against the article.
        if (viewMode == 2) {
            final DenbunDecorator decorator = new DenbunDecorator();
            decorator.setTitle(item.title)
                    .setAuthor(item.authorName)
                    .setDate(BIConverter.formatDateTime(item.date, getContext()))
                    .setFontFamily(fontFamilyName(fontName))
                    .setFontSize(fontSize)
                    .setLineHeight(lineHeight)
                    .setMargin(margin)
                    .setDisableSelect(Util.isSelectionDisabled(getContext()));
            decorator.setColorSet(colorSet);

            articleView.loadDataWithBaseURL(item.url, decorator.decorate(article.content), "text/html", "utf-8", "");
            // A locally rendered page has no forward or back navigation to offer.
            activity.updateBrowserButtons(false, false);

        } else {
            // URLs containing this host fragment get "?sp" appended unless it is already present,
            // e.g. ".../blog" becomes ".../blog?sp".
            if (item.url.contains("fc2.com") && !item.url.contains("?sp")) {
                articleView.loadUrl(item.url + "?sp");
            } else {
                articleView.loadUrl(item.url);
            }
        }
    }

    public void setColorSet(final ColorSet colorSet) {
        this.colorSet = colorSet;

        // Sets body text and background colours, gives dt elements under "aanovel" and all
        // elements of class t_h the sub colour, and borders the title in the text colour.
        final String script = " document.body.style.color=\"#" + colorSet.getTextColor() + "\"; "
            + "document.body.style.backgroundColor=\"#" + colorSet.getBackgroundColor() + "\"; "
            + "var tags = document.getElementById(\"aanovel\").getElementsByTagName(\"dt\"); "
                + "for (var i = 0; i < tags.length; i++) { "
                + "    tags[i].style.color=\"#" + colorSet.getSubColor() + "\"; "
                + "}; "
                + "tags = document.getElementsByClassName(\"t_h\"); "
                + "for (var i = 0; i < tags.length; i++) { "
                + "    tags[i].style.color=\"#" + colorSet.getSubColor() + "\"; "
                + "}; "
                + "document.getElementById(\"title\").style.borderColor=\"#" + colorSet.getTextColor() + "\"; "
                + " print();";
        runScript(script);
    }

    @SuppressLint("DefaultLocale")
    public void setFontFamily(final int fontName) {
        this.fontName = fontName;

        final String script = "document.getElementById(\"aanovel\").style.fontFamily=\"" + fontFamilyName(fontName) + "\"; print();";
        runScript(script);
    }

    @SuppressLint("DefaultLocale")
    public void setFontSize(final int fontSize) {
        this.fontSize = fontSize;

        // Sizes are written without units; the head element gets two less, so 14 gives a head size
        // of 12. scrollDistance keeps its old value until applySettings runs again.
        final String script = "document.getElementById(\"aanovel\").style.fontSize=" + fontSize
                + "; document.getElementById(\"head\").style.fontSize=" + (fontSize - 2)
                + "; document.getElementById(\"title\").style.fontSize=" + fontSize
                + "; print();";
        runScript(script);
    }

    @SuppressLint("DefaultLocale")
    public void setLineHeight(final float lineHeight) {
        this.lineHeight = lineHeight;

        final String script = "document.getElementById(\"aanovel\").style.lineHeight=" + lineHeight + ";  print();";
        runScript(script);
    }

    @Override
    public void startLoading() {
        super.startLoading();

        Logger.info(TAG, "load: " + item.url);

        activity.updateBrowserButtons(false, false);

        // Runs before the loader is chosen, because viewMode decides which one is used.
        applySettings();

        Observable.OnSubscribe<String> loader;
        if (viewMode == 2) {
            loader = networkLoader;
        } else {
            loader = cachedLoader;
        }

        // Cancels any earlier load so two results cannot race to update the view.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The loader's call runs on an io thread, and the subscriber callbacks below run on the
        // main thread.
        subscription = Observable.create(loader)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<String>() {
                @Override
                public void onError(Throwable e) {
                    setDefaultMessages(getString(R.string.mess_data_zero), getString(R.string.mess_net_error));
                    Logger.info(TAG, "onError " + item.url + " " + e.getMessage());
                    // -99 is the status passed for a failed load, alongside the reload and
                    // open-in-browser buttons.
                    showStatus(-99);
                    setReloadButton();
                    setBrowserButton(item.url);
                }
                @Override
                public void onCompleted() {
                    Logger.info(TAG, "onComp");
                    // Only codes above 400 count as failures: 404 shows its status, while 400
                    // itself goes on to display the content.
                    if(article.statusCode > 400) {
                        showStatus(article.statusCode);
                        setBrowserButton(item.url);
                    } else {
                        showLoadedContent();
                        updateProgress(100);
                    }
                    subscription.unsubscribe();
                }
                @Override
                public void onNext(String s) {
                    Logger.info(TAG, "onNext " + s);
                }
            });
    }

    /**
     * Calls fetchItemDetail twice, once per field. Only the item is updated; article stays as it
     * was.
     */
    private final Observable.OnSubscribe<String> cachedLoader = new Observable.OnSubscribe<String>() {
        public void call(Subscriber<? super String> subscriber) {
            final DataManager dm = new DataManager(getContext());
            item.cssText = dm.fetchItemDetail(item).cssText;
            item.url = dm.fetchItemDetail(item).url;
            updateProgress(40);
            subscriber.onCompleted();
        }
    };

    /**
     * article must be set before subscriber.onCompleted(), since the completion handler reads its statusCode
     * and content.
     */
    private final Observable.OnSubscribe<String> networkLoader = new Observable.OnSubscribe<String>() {
        // The cache is keyed by item.itemId; a hit reads the stored Article undecorated and skips
        // the detail fetch entirely.
        public void call(Subscriber<? super String> subscriber) {
            // キャッシュがある場合は、そのまま表示
            final Client client = new Client(getContext()).withCacheId(item.itemId);
            updateProgress(20);

            if (client.hasCache()) {
                Logger.info(TAG, "load cache");
                // onNext only logs, so the empty string marks the cache branch in the log.
                subscriber.onNext("");
                article = client.withDecorator(new NoDecorator()).readCache().article;

            } else {
                Logger.info(TAG, "load web");
                // ネットの場合、記事情報を最新状態に更新
                final DataManager dm = new DataManager(getContext());
                Item latest = dm.fetchItemDetail(item);
                item.cssText = latest.cssText;
                item.url = latest.url;
                // url and cssText must be refreshed first, because the client below takes its URL,
                // parser selector and host from them.
                subscriber.onNext(item.cssText);

                // Stored under item.itemId, so the next open takes the cache branch above.
                final Client networkClient = new Client(getContext())
                    .withMaxAge(60)
                    .withUseEsedroid(true)
                    .withCacheId(item.itemId)
                    .withUrl(item.url)
                    .withParser(new DenbunParser(context).setSelector(item.cssText).setLimit(item.siteId).setHost(item.url))
                    .withDecorator(new NoDecorator());
                // A blocking read on the io thread; its result supplies the statusCode and content
                // read in onCompleted.
                article = networkClient.read().article;
            }
            subscriber.onCompleted();
        }
    };

    /**
     * Clears the shared client cache and this item's own cache entry, then blanks the view. It
     * then takes the item again from the arguments and starts a full reload.
     */
    public void clearCacheAndReload() {
        ClientCacheHelper.clearCache(context);
        if (item != null) {
            final Cache cache = new Cache(context, String.valueOf(item.itemId));
            cache.delete();
            articleView.loadData("<html><body><br></body></html>", "text/html", null);
        }
        final Bundle arguments = getArguments();
        if (arguments != null) {
            item = arguments.getParcelable("item");
        }
        startLoading();
    }

    public Item getItem() { return item; }

    public float getScrollPercent() { return (articleView.getScrollY() / (articleView.getBottomY()) * 100); }
    /**
     * Inverse of getScrollPercent: 50 with a bottom of 4000 scrolls to 2000.
     */
    public void setScrollPercent(final float percent) {
        final float height = articleView.getBottomY();
        final float y = percent / 100 * height;
        articleView.scrollTo(0, (int)(y));
    }

    public void scrollPage(final int scrollLevel) {
        // Distance and delay come from computeScrollDistance; scrollLevel is passed to the view
        // unchanged.
        articleView.animateScrollBy(scrollDistance, scrollLevel, scrollDelay);
    }

    public void goBack() {
        articleView.goBack();
    }
    public void goForward() {
        articleView.goForward();
    }

    // *************
    // リスナー
    // *************
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The item has to be set before loadItem, which looks up the saved line for it.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            item = arguments.getParcelable("item");
        }
        databaseHelper = DatabaseHelper.getInstance(context);

        Logger.info(TAG, "onActivityCreated " + item.url);
        Item bk = databaseHelper.loadItem(item, false);
        if (bk != null) {
            // This saved offset is what the bookmark button scrolls back to and what its
            // visibility threshold compares against.
            item.line = bk.line;
        }
        // article was created empty in onCreateView, which runs earlier, so loading starts only
        // while no content has been loaded.
        if(article.content.isEmpty()) {
            applySettings();
            startLoading();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        layoutId = R.layout.fragment_article;
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the base returns no view, the container is returned and no view fields are set.
        if (view == null) {
            return container;
        }

        bookmarkButton = view.findViewById(R.id.bookkmark);
        articleView = view.findViewById(R.id.webview);
        // Registers this fragment as the ArticleViewCallback that receives the scroll and
        // page-load events below.
        articleView.set(this);
        if (bookmarkButton != null) {
            bookmarkButton.setOnClickListener(btn -> onBookmarkClick(btn));
        }
        // Gives onActivityCreated and onCompleted a non-null Article before any loader has run.
        article = new Article();
        return view;
    }

    @Override
    public void onDestroy() {
        activity.setIndexLoading(true);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scroll offset and current URL, the pair that item.line and getLastUrl return
        // on the next open.
        databaseHelper.saveLineAndUrl(item, articleView.getScrollY(), articleView.getUrl());
    }

    @Override
    public void onPause() {
        databaseHelper.saveLineAndUrl(item, articleView.getScrollY(), articleView.getUrl());
        finishProgress();
        activity.pendingMenuRefresh = true;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancels an unfinished load so no result is delivered after the fragment stops.
        if (subscription != null) {
            //ダウンロードを止める
            subscription.unsubscribe();
        }
        super.onStop();
    }


    @Override
    public void onResume() {
        activity.refreshToolbar();
        super.onResume();
        activity.setIndexLoading(false);
    }

    @Override
    public void onPageLoaded() {
        updateProgress(100);

        // Drops the navigation entries left by earlier loads in this view, so back cannot return
        // to them.
        if (historyPending) {
            articleView.clearHistory();
            historyPending = false;
        }

        // Forward comes first and back second; in mode 2 both are off.
        activity.updateBrowserButtons((viewMode != 2 && articleView.canGoForward()),
                (viewMode != 2 && articleView.canGoBack()));

        // Shows the button when the saved line is past 200; the next check hides it again on any
        // page other than the article URL.
        updateBookmarkVisibility(true);

        // 記事のURL以外のページを表示中はブックマークボタンを隠す
        if (viewMode != 2 && !item.url.equals(articleView.getUrl())) {
            bookmarkButton.setVisibility(View.GONE);
        }
    }

    /**
     * These callbacks have no action here.
     */
    @Override
    public void onTap() {
    }

    @Override
    public void onFling(final int velocityY) {

    }

    @Override
    public void onDragUp() {

    }

    @Override
    public void onReleaseTop() {

    }

    @Override
    public void onPullTop(int over) {

    }

    @Override
    public void onNearTop() {
        // Near the top, the bookmark may show again.
        if (scrollState != 2) {
            updateBookmarkVisibility(true);
            scrollState = 2;
        }
    }

    @Override
    public void onMiddle() {
        if (scrollState != 3) {
            // Scrolling into the middle hands scrolling to the nested parent and hides the
            // bookmark.
            articleView.setNestedScrollingEnabled(true);
            updateBookmarkVisibility(false);
            scrollState = 3;
        }
    }

    @Override
    public void onAtBottom() {
        if (scrollState != 4) {
            activity.refreshToolbar();
            // At the bottom, nested scrolling is turned off and the toolbar is refreshed.
            articleView.setNestedScrollingEnabled(false);
            scrollState = 4;
        }
    }

    @Override
    public void onReleaseBottom() {
    }

    @Override
    public void onPullBottom(int over) {

    }

    @Override
    public void onDragDown() {

    }

    @Override
    public void onAtTop() {
        if (scrollState != 1) {
            // Same bookmark check as near top, under its own state value.
            updateBookmarkVisibility(true);
            scrollState = 1;
        }

    }

    @Override
    public void onScrollReset() {

    }
}
