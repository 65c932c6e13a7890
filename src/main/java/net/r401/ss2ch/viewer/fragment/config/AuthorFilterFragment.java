/*
 * Shows the authors of favorite threads as a list that the user can prune. The view is created
 * first. Then onActivityCreated gets the shared database helper and calls startLoading, which
 * reads the authors once. It either shows an empty-state message or binds the authors to an
 * AuthorFilterAdapter. removeItem handles deleting a single row and also flags the activity to
 * reload its index.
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
import net.r401.ss2ch.viewer.adapter.AuthorFilterAdapter;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.fragment.BaseLoaderFragment;

// お気に入りスレッドの作者フィルター画面

public class AuthorFilterFragment extends BaseLoaderFragment{
    public static final String TAG = AuthorFilterFragment.class.getSimpleName();

    private DatabaseHelper dbHelper;
    private ListView listView;
    private AuthorFilterAdapter adapter;
    private ArrayList<Author> authors;

    // フラグメントのインスタンスを返す
    public static AuthorFilterFragment newInstance() {
        final AuthorFilterFragment fragment = new AuthorFilterFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void startLoading() {
        super.startLoading();

        // 作者リスト
        authors = dbHelper.getAuthors();
        // When the list is empty no adapter is built, so adapter stays null on this path.
        if (authors.size() == 0) {
            // お気にいりスレッドが無い場合
            setDefaultMessages(
                getString(R.string.mess_title_no_item_author),
                getString(R.string.mess_title_no_item_author_desc)
            );
            showStatus(-100);
        }
        else {
            // アダプターを作成
            adapter = new AuthorFilterAdapter(this, authors);

            // リスト表示
            listView.setAdapter(adapter);

            updateProgress(100);
        }
    }

    // リストアイテム削除操作を受ける
    public void removeItem(int position) {
        // リストアイテムを除去
        authors.remove(position);
        // This runs after the row at position is taken out of authors. ArrayList.remove(int)
        // shifts later rows up one and throws IndexOutOfBoundsException for a position outside 0
        // to size-1. The adapter then redraws from the shortened list.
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

        // dbHelper has to be set before this call, because startLoading reads from it at once.
        startLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメント
        layoutId = R.layout.fragment_filter_list;
        // layoutId is assigned before the base call so that the base class builds the filter-list
        // layout. listView stays null if no view comes back.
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
