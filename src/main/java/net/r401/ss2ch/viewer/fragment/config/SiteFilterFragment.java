/*
 * Lists sites so the user can filter them, loading the list off the main thread. onActivityCreated
 * builds a Base for the site list type and starts loading. startLoading fetches an ItemList
 * through DataManager on an IO thread. The list is delivered on the main thread, where it is bound
 * to a SiteFilterAdapter or replaced by an empty-state message. setDirtyFlag lets callers set the
 * activity's pending index reload flag.
 */
package net.r401.ss2ch.viewer.fragment.config;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.adapter.SiteFilterAdapter;
import net.r401.ss2ch.viewer.data.DataManager;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.fragment.BaseLoaderFragment;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// 閲覧板フィルター画面

public class SiteFilterFragment extends BaseLoaderFragment{
    public static final String TAG = SiteFilterFragment.class.getSimpleName();

    /**
     * List settings built in onActivityCreated. startLoading reads base.type, so it cannot run
     * before then.
     */
    private Base base;
    private ListView listView;
    /**
     * Starts empty and is replaced with the fetched list in onNext.
     */
    private ItemList items = new ItemList();
    /**
     * Handle of the running load, kept so that the load can be cancelled.
     */
    private Subscription subscription;

    // フラグメントのインスタンスを返す
    public static SiteFilterFragment newInstance() {
        final SiteFilterFragment fragment = new SiteFilterFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void startLoading() {
        super.startLoading();
        // Any earlier subscription is unsubscribed before a new one replaces it; onStop does the
        // same.
        Logger.info(TAG, "load: " + base.type.getKey());

        // 走っている処理を削除
        if(subscription != null) {
            subscription.unsubscribe();
        }

        // Inside the anonymous subscriber below, this refers to the subscriber, so the fragment is
        // kept here for the adapter.
        SiteFilterFragment owner = this;

        subscription = Observable.create(new Observable.OnSubscribe<ItemList>() {
            @Override
            public void call(Subscriber<? super ItemList> subscriber) {
                // Because of subscribeOn, this block and the fetch run on an IO scheduler thread,
                // not the UI thread.
                updateProgress(30);

                // データマネージャーを利用
                DataManager dataManager = new DataManager(SiteFilterFragment.this.getContext());
                ItemList items = dataManager.fetchItemList(base);

                // One list is emitted and then completion. observeOn delivers both on the main
                // thread, in that order.
                subscriber.onNext(items);
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        .subscribe(new Subscriber<ItemList>() {
            @Override
            public void onError(Throwable e) {
                Logger.info(TAG, "onError " + e.getMessage());
                // A failed load shows status -1, and neither onNext nor onCompleted runs
                // afterwards.
                showStatus(-1);
            }

            @Override
            public void onCompleted() {
                Logger.info(TAG, "onComp");
                // Runs after onNext in both of its branches, so progress reaches 100 even when the
                // empty-state status was shown.
                updateProgress(100);
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onNext(ItemList items) {
                Logger.info(TAG, "onNext");

                // 閲覧板リスト
                updateProgress(80);
                // The parameter shadows the field, so the field is qualified with the fragment
                // name.
                SiteFilterFragment.this.items = items;
                if (SiteFilterFragment.this.items.items.size() == 0) {
                    // 閲覧板が見つからない場合
                    setDefaultMessages(
                        getString(R.string.mess_title_no_item_http),
                        getString(R.string.mess_title_no_item_http_desc)
                    );
                    showStatus(-100);
                }
                else {
                    // リスト表示
                    SiteFilterAdapter adapter = new SiteFilterAdapter(owner, items.items);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Sets the activity's pending index reload flag to the given value, so a caller can clear it
     * as well as set it.
     */
    public void setDirtyFlag(Boolean flag) {
        activity.pendingIndexReload = flag;
    }

    /**
     * メソッドオーバライド
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // リスト設定を作成
        base = new Base(ListType.SITES);
        base.layout = "col1";
        base.viewMode = "a";

        // Loading starts once base is ready. onCreateView has already set listView by this point
        // in the fragment lifecycle.
        startLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメント
        layoutId = R.layout.fragment_filter_list;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // リスト
            listView = view.findViewById(R.id.list);
        }

        return view;
    }

    @Override
    public void onStop() {
        // 走っている処理を削除
        if(subscription != null) {
            // Cancelling here keeps a late result from reaching onNext after the fragment has
            // stopped.
            subscription.unsubscribe();
        }

        super.onStop();
    }
}
