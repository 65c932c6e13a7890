/*
 * Shows the tags stored in the database as a list that the user can prune. The view is created
 * first. Then onActivityCreated gets the shared database helper and calls startLoading, which
 * reads the tags once. It either shows an empty-state message or binds the tags to a
 * TagFilterAdapter. removeItem handles deleting a single row and flags the activity to reload its
 * index.
 */
package net.r401.ss2ch.viewer.fragment.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.adapter.TagFilterAdapter;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Tag;
import net.r401.ss2ch.viewer.fragment.BaseLoaderFragment;

// タグフィルター画面

public class TagFilterFragment extends BaseLoaderFragment{
    public static final String TAG = TagFilterFragment.class.getSimpleName();

    private DatabaseHelper dbHelper;
    private ListView listView;
    private TagFilterAdapter adapter;
    private ArrayList<Tag> tags;

    // フラグメントのインスタンスを返す
    public static TagFilterFragment newInstance() {
        final TagFilterFragment fragment = new TagFilterFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void startLoading() {
        super.startLoading();

        // タグリスト
        tags = dbHelper.getTags();
        // When there are no tags no adapter is built, so adapter stays null on this path.
        if (tags.size() == 0) {
            // お気にいりスレッドが無い場合
            setDefaultMessages(
                getString(R.string.mess_title_no_item_tag),
                getString(R.string.mess_title_no_item_tag_desc)
            );
            showStatus(-100);
        }
        else {
            // アダプターを作成
            adapter = new TagFilterAdapter(this, tags);

            // リスト表示
            listView.setAdapter(adapter);

            updateProgress(100);
        }
    }

    // リストアイテム削除操作を受ける
    public void removeItem(int position) {
        // リストアイテムを除去
        tags.remove(position);
        // This runs after the row at position is taken out of tags. ArrayList.remove(int) shifts
        // later rows up one and throws IndexOutOfBoundsException for a position outside 0 to
        // size-1.
        adapter.notifyDataSetChanged();

        // インデックスの再読み込みを指示
        activity.pendingIndexReload = true;
    }

    /**
     * メソッドオーバライド
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // データベースヘルパーを作成
        dbHelper = DatabaseHelper.getInstance(context);

        // startLoading reads from dbHelper immediately, so the helper is fetched first.
        startLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメント
        layoutId = R.layout.fragment_filter_list;
        // layoutId is set before the base call so that it builds the filter-list layout. listView
        // is only found when a view is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // リスト
            listView = view.findViewById(R.id.list);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
