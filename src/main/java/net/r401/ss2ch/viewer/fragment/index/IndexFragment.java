/*
 * Shows one page of an item list described by a Base and binds it to a ScrollListView through
 * IndexAdapter. startLoading fetches an ItemList on an RxJava io thread and hands it back on the
 * main thread. onNext stores it in itemList, which then drives the title, the filter count, the
 * footer paging buttons and the bottom toolbar buttons. Paging, jump and sort do not load anything
 * here; they pass itemList.info, or a changed copy of it, to activity.openList. Scroll callbacks
 * keep a small scrollState that decides when the bottom toolbar animates in or out. The Android
 * lifecycle runs onCreateView before onActivityCreated and onResume, so the view fields are set
 * before loading uses them.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.r401.android.common.Logger;
import net.r401.android.common.Util;
import net.r401.android.view.Ads;
import net.r401.android.view.ImageButton;
import net.r401.android.view.ScrollListView;
import net.r401.android.view.ScrollListViewCallback;
import net.r401.ss2ch.viewer.ActionID;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.adapter.IndexAdapter;
import net.r401.ss2ch.viewer.data.DataManager;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.fragment.BaseLoaderFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IndexFragment extends BaseLoaderFragment implements ItemCallback, ScrollListViewCallback {

    public static final String TAG = IndexFragment.class.getSimpleName();

    private UserConfig userConfig;

    private LinearLayout bottomToolbar;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton jumpButton;
    private ImageButton sortButton;

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Holds the load in flight. It is unsubscribed before each new load, at the end of the load
     * itself, and in onStop.
     */
    private Subscription loadSubscription;
    private Base base;
    /**
     * Each load result replaces this whole object in onNext. It starts as a new ItemList rather
     * than null, so getBase and the size checks in the click handlers have an object to read
     * before the first load.
     */
    private ItemList itemList = new ItemList();
    private IndexAdapter adapter;
    private DatabaseHelper databaseHelper;

    private Ads ads;
    /**
     * Holds the last rotate decision made by updateAdsLayout, which compares it with the next
     * decision.
     */
    private boolean rotateEnabled;

    private TextView listTitleView;
    private TextView filterView;
    private ScrollListView listView;
    private LinearLayout footerView;
    private LinearLayout prevLayout;
    private LinearLayout nextLayout;

    /**
     * The prev and next listeners are shared by the footer layouts and the toolbar buttons, so
     * both routes go through onPrevPage and onNextPage.
     */
    private final View.OnClickListener prevClickListener = view -> onPrevPage(view);
    private final View.OnClickListener nextClickListener = view -> onNextPage(view);
    private final View.OnClickListener jumpClickListener = view -> onJumpClick(view);
    private final View.OnClickListener sortClickListener = view -> onSortClick(view);

    // スクロール状態 (0: 初期, 1: 先頭, 3: 途中, 4: 末尾)
    private int scrollState = 0;

    private void onSortClick(View v) {
        Logger.info(TAG, "pageSort");
        // Unlike the paging handlers, this passes itemList.info itself, not a copy, to the sort
        // menu.
        activity.openList(ActionID.SORT_MENU_OPEN, itemList.info);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(view, position);
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemLongClick(view, position);
        // Returning true consumes the long press, so the list does not also deliver a normal item
        // click for it.
        return true;
    }

    public static IndexFragment newInstance(Base base) {
        IndexFragment fragment = new IndexFragment();

        Bundle args = new Bundle();
        // Stored under the key "base", which onActivityCreated reads back.
        args.putParcelable("base", base);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * カードクリック処理
     */
    private void handleItemClick(View view, int position) {
        // Ignores positions past the data. The footer row is one such position: with 20 items the
        // footer sits at position 20, 20 <= 20 holds, and the tap is dropped here.
        if (itemList.items.size() <= position) {
            return;
        }

        Item item = itemList.items.get(position);
        if (item == null) {
            return;
        }

        Logger.info(TAG, "itemClick: " + item.type.getKey());

        // ARCHIVE items open as an article and are marked read. Every other type is mapped to an
        // action by ActionID.fromListType.
        switch (item.type) {

            case ARCHIVE:
                // Set read before notifyDataSetChanged so the redrawn row shows it as opened.
                // updateAccess records the same item.
                item.read = true;
                databaseHelper.updateAccess(item);

                activity.openItem(ActionID.VIEW_ARTICLE, item);
                adapter.notifyDataSetChanged();
                // The banner is paused while the article opens over this list.
                if (ads != null) {
                    ads.pauseAds();
                }
                break;

            default:
                activity.openItem(ActionID.fromListType(item.type), item);
                break;
        }
    }

    /**
     * カードロングクリック処理
     */
    private void handleItemLongClick(View view, int position) {
        if (itemList.items.size() <= position) {
            return;
        }

        Item item = itemList.items.get(position);
        if (item == null) {
            return;
        }

        // Only ARCHIVE items react to a long press; other types fall to the empty default.
        switch (item.type) {
            case ARCHIVE:
                activity.openItem(ActionID.CONTEXT_MENU_OPEN, item);
                break;

            default:
                break;
        }
    }

    /**
     * リストをクリア
     */
    private void clearList() {
        // The footer is removed so the next load can add it again without adding it twice; onNext
        // adds it only when there is more than one page.
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        listTitleView.setText(" ");
    }

    /**
     * 広告レイアウト更新
     */
    private void updateAdsLayout(boolean force) {
        // The preference is stored as a string and read as an int, with 0 as the default. Rotation
        // counts as on for a tablet, for landscape, or for a mode above 1.
        int mode = userConfig.getIntFromString(UserConfigParam.SP_ROTATE_DISPLAY, 0);    // 自動回転
        boolean rotate = Util.isTablet(getContext()) || Util.isLandscape(activity) || mode > 1;

        // Once rotateEnabled is true, the ad is shown again on every call. Otherwise it is shown
        // only when the decision changes or force is set. Example: a phone in portrait with mode 0
        // gives rotate false, so an unforced call with rotateEnabled false does nothing.
        if (rotateEnabled
                || rotate != rotateEnabled
                || force) {
            rotateEnabled = rotate;
            ads.showAd(getContext(), false);
        }
    }

    @SuppressLint("DefaultLocale")
    private void showFilterCount(int count) {
        // A count of zero or less clears the label.
        if (count > 0) {
            filterView.setText(String.format("%s : %d", getString(R.string.title_filterd), count));
        } else {
            filterView.setText("");
        }
    }

    /**
     * ボタン状態更新
     */
    private void updateNavButtons() {
        // Example, page 3 of 3: the prev footer is visible, the next footer is INVISIBLE (it keeps
        // its layout space while hidden), next is disabled and jump is enabled. On page 1 the prev
        // footer is GONE.
        if (itemList.info.page != 1) {
            prevLayout.setVisibility(View.VISIBLE);
        } else {
            prevLayout.setVisibility(View.GONE);
        }

        if (itemList.info.page < itemList.info.pageCount) {
            nextLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.INVISIBLE);
        }

        prevButton.setEnabled(!(itemList.info.page == 1));
        nextButton.setEnabled(itemList.info.page < itemList.info.pageCount);
        jumpButton.setEnabled(!(itemList.info.pageCount == 1));
        sortButton.setEnabled(true);
    }

    /**
     * タイトルに何かしら表示
     */
    @SuppressLint("DefaultLocale")
    private void showTitle(Base base) {
        // The search form adds the search label and the filter text in brackets before
        // "page/pageCount".
        if (base.filter.isEmpty()) {
            listTitleView.setText(String.format("%s %d/%d", base.name, base.page, base.pageCount));
        } else {
            listTitleView.setText(String.format("%s [%s:%s] %d/%d"
                    , base.name
                    , getString(R.string.menu_search)
                    , base.filter
                    , base.page, base.pageCount));
        }
    }

    /**
     * ツールバーを表示中にする
     */
    private void showToolbar() {
        // Nothing happens while an animation is still running, so a show cannot cut into a hide.
        // It also acts only when the toolbar is GONE, so repeated calls do not restart the
        // animation.
        Animation animation = bottomToolbar.getAnimation();
        if (animation == null || animation.hasEnded()) {
            if (bottomToolbar.getVisibility() == View.GONE) {
                bottomToolbar.startAnimation(showAnimation);
                bottomToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * ツールバーを非表示にする
     */
    private void hideToolbar() {
        // Mirrors showToolbar: it waits for any running animation to end and acts only when the
        // toolbar is VISIBLE.
        Animation animation = bottomToolbar.getAnimation();
        if (animation == null || animation.hasEnded()) {
            if (bottomToolbar.getVisibility() == View.VISIBLE) {
                bottomToolbar.startAnimation(hideAnimation);
                bottomToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ページング 前へ
     */
    private void onPrevPage(final View view) {
        // Decrements the page on the Base returned by itemList.info.copy(), then lets the activity
        // open that page.
        Base b = itemList.info.copy();
        b.page--;
        Logger.info(TAG, "pagePrev: " + b.type);
        activity.openList(ActionID.fromListType(b.type), b);
    }

    /**
     * ページング 次へ
     */
    private void onNextPage(final View view) {
        // Increments the page on the Base returned by itemList.info.copy(); next is enabled only
        // while page < pageCount.
        Base b = itemList.info.copy();
        b.page++;
        Logger.info(TAG, "pageNext: " + b.type);
        activity.openList(ActionID.fromListType(b.type), b);
    }

    /**
     * ページング ジャンプ
     */
    private void onJumpClick(View view) {
        Logger.info(TAG, "pageJump");
        activity.openList(ActionID.PAGE_MENU_OPEN, itemList.info);
    }

    public int getFirstVisibleIndex() {
        return listView.getFirstVisiblePosition();
    }

    @Override
    public void startLoading() {
        super.startLoading();

        Logger.info(TAG, "load: " + base.type);

        // Dropping the earlier load stops its result from reaching onNext and overwriting itemList
        // after this newer request.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        // Captured so the anonymous subscriber can pass the fragment itself; inside it, this
        // refers to the subscriber.
        final IndexFragment indexFragment = this;
        loadSubscription =
                Observable.create(new Observable.OnSubscribe<ItemList>() {
                    @Override
                    public void call(Subscriber<? super ItemList> subscriber) {
                        // 一覧読み込み
                        updateProgress(30);

                        // Because of subscribeOn(Schedulers.io()) below, this fetch runs off the
                        // main thread. It reads the base field, which onActivityCreated or
                        // reloadWith set.
                        DataManager data = new DataManager(context);
                        ItemList list = data.fetchItems(base);

                        subscriber.onNext(list);
                        subscriber.onCompleted();
                    }
                })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<ItemList>() {

                            @Override
                            public void onError(Throwable t) {
                                Logger.info(TAG, "onError " + t.getMessage());
                                // The status code is passed through as-is.
                                showStatus(-1);
                                loadSubscription.unsubscribe();
                            }

                            @Override
                            public void onCompleted() {
                                Logger.info(TAG, "onComp");

                                updateProgress(100);
                                // Runs after onNext, so itemList already holds the new result and
                                // the item count given to the list is the fresh one.
                                listView.setCallback(indexFragment, itemList.items.size());
                                activity.onLoadComplete();
                                loadSubscription.unsubscribe();
                                updateAdsLayout(false);
                            }

                            @Override
                            public void onNext(ItemList result) {
                                Logger.info(TAG, "onNext");
                                updateProgress(80);

                                // Click handlers, updateNavButtons and getBase all read itemList,
                                // so the result has to live in the field.
                                itemList = result;    // 代入しないとアカン

                                // With an empty result there is no title, adapter or footer. The
                                // message depends on the filter: RECENT and MARK get their own
                                // texts, other types show the status for info.position with a
                                // reload button, and a filtered search gets its own message.
                                if (itemList.items.size() == 0) {
                                    if (itemList.info.filter.isEmpty()) {
                                        // フィルタなし
                                        switch (result.info.type) {

                                            case RECENT:
                                                setDefaultMessages(getString(R.string.mess_title_no_item_recent), getString(R.string.mess_title_no_item_recent_desc));
                                                showStatus(-99);
                                                break;

                                            case MARK:
                                                setDefaultMessages(getString(R.string.mess_title_no_item_mark), getString(R.string.mess_title_no_item_mark_desc));
                                                showStatus(-100);
                                                break;

                                            default:
                                                showStatus(itemList.info.position);
                                                setReloadButton();
                                                break;
                                        }
                                    } else {
                                        // フィルタ中
                                        setDefaultMessages(getString(R.string.mess_title_no_item_http), getString(R.string.mess_title_no_item_http_desc));
                                        showStatus(-99);
                                    }
                                } else {
                                    showTitle(itemList.info);
                                    showFilterCount(itemList.count);
                                    // A single page gets no footer paging row.
                                    if (itemList.info.pageCount != 1) {
                                        listView.addFooterView(footerView);
                                    }
                                    adapter = new IndexAdapter(indexFragment, result.items);

                                    listView.setAdapter(adapter);
                                    // A positive base.limit is used as the list position to scroll
                                    // to.
                                    if (base.limit > 0) {
                                        listView.setSelection(base.limit);
                                    }
                                }
                                // Runs for empty results too, so the buttons always follow the
                                // newest info.
                                updateNavButtons();
                            }
                        });
    }

    /**
     * Reloads with the same base field.
     */
    public void refresh() {
        clearList();
        startLoading();
    }

    /**
     * リフレッシュ
     */
    public void reloadWith(Base base) {
        // The list is cleared before base is replaced and the load starts.
        clearList();
        this.base = base;
        startLoading();
    }

    @Override
    public void onAtEnd() {
        // Example sequence: a scroll from the top sets state 1 and then 3. Swipe up hides the
        // toolbar and swipe down shows it. At the end the state is 4 and the toolbar hides, and
        // swipes change nothing until onMiddle sets 3 again.
        scrollState = 4;
        hideToolbar();
    }

    @Override
    public void onAtStart() {
        scrollState = 1;
        showToolbar();
    }

    @Override
    public void onSwipeDown() {
        // すでに中の状態の場合のみアニメーション表示する
        if (scrollState == 3) {
            showToolbar();
        }
    }

    @Override
    public void onMiddle() {
        // 真ん中の状態にする
        if (scrollState != 3) {
            scrollState = 3;
        }
    }

    @Override
    public void onSwipeUp() {
        // すでに中の状態の場合のみアニメーション非表示にする
        if (scrollState == 3) {
            hideToolbar();
        }
    }

    @Override
    public void onItemMore(Item item) {
        Logger.info(TAG, "itemCallbackMore: " + item.type);
        // Opens the same context menu as a long press, but for items of any type.
        activity.openItem(ActionID.CONTEXT_MENU_OPEN, item);
    }

    /**
     * このFragmentが動き出すときにActivityから呼ばれる
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // 引数としてBaseを受け取る
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, base keeps its earlier value.
            base = args.getParcelable("base");
        }

        // Obtained through getInstance rather than constructed.
        databaseHelper = DatabaseHelper.getInstance(context);

        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener(((parent, view, position, id) -> onItemLongClick(parent, view, position, id)));

        listTitleView.setText(" ");
    }

    /**
     * viewの構成
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before super.onCreateView is called.
        layoutId = R.layout.fragment_index;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With no view, the container is returned and all of the setup below is skipped.
        if (view == null) {
            return container;
        }

        userConfig = new UserConfig(context);

        listTitleView = view.findViewById(R.id.list_title);
        filterView = view.findViewById(R.id.list_filterd);
        listView = view.findViewById(R.id.list);

        // ListView にボタン入れる
        footerView = (LinearLayout) inflater.inflate(R.layout.toolbar_bottom_index, null);
        // Same ids as the toolbar buttons, but looked up inside footerView, so these are separate
        // views.
        prevLayout = footerView.findViewById(R.id.button_prev);
        nextLayout = footerView.findViewById(R.id.button_next);
        prevLayout.setOnClickListener(prevClickListener);
        nextLayout.setOnClickListener(nextClickListener);

        // ボトムツールバー
        bottomToolbar = view.findViewById(R.id.toolbar_bottom_index2);
        bottomToolbar.setOnClickListener(v -> {
            // bottomToolbar 内ボタン以外タッチイベント捕捉用
        });
        prevButton = bottomToolbar.findViewById(R.id.button_prev);
        nextButton = bottomToolbar.findViewById(R.id.button_next);
        jumpButton = bottomToolbar.findViewById(R.id.button_jump);
        sortButton = bottomToolbar.findViewById(R.id.button_sort);

        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        jumpButton.setOnClickListener(jumpClickListener);
        sortButton.setOnClickListener(sortClickListener);

        // バナー広告
        ads = new Ads(inflater, container, view);
        updateAdsLayout(true);

        // アニメーション読み込み
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_animation);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.out_animation);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (ads != null) {
            ads.pauseAds();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An adapter is set only after a non-empty load. This reloads on first resume, after an
        // empty result, and after onStop cancelled a load that had not finished.
        if (listView.getAdapter() == null) {
            startLoading();
        }
        if (ads != null) {
            ads.resumeAds();
        }
    }

    @Override
    public void onStop() {
        // Stops a pending load so its callbacks do not run on views after the fragment has
        // stopped.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onItemMark(Item item) {
        Logger.info(TAG, "itemCallbackMark: " + item.title);
        databaseHelper.saveMark(item);
    }

    /**
     * リストの表示更新
     */
    public void notifyDataChanged() {
        // adapter stays null until the first non-empty load.
        adapter.notifyDataSetChanged();
    }

    public void pauseAds() {
        if (ads != null) {
            ads.pauseAds();
        }
    }

    public void resumeAds() {
        if (ads != null) {
            ads.resumeAds();
        }
    }

    public Base getBase() {
        // Returns the info of the last loaded list, not the base field. Right after reloadWith,
        // before onNext runs, this is still the previous list's info.
        return itemList.info;
    }
}
