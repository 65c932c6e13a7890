/*
 * Shows a fixed message layout whose OK button removes this fragment through the parent fragment
 * manager. Whenever the fragment stops, including after that removal, it calls onLoadStarted on
 * the activity before the base stop.
 */
package net.r401.ss2ch.viewer.fragment.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

// メッセージ表示画面

public class MessageFragment extends BaseFragment {
    public static final String TAG = MessageFragment.class.getSimpleName();
    /**
     * The layout that onCreateView inflates directly, with no base-class view building.
     */
    protected int layoutId = R.layout.fragment_message;

    // フラグメントのインスタンスを返す
    public static MessageFragment newInstance() {
        final MessageFragment fragment = new MessageFragment();

        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * メソッドオーバライド
     */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメント
        View view = inflater.inflate(layoutId, container, false);

        // 閉じるボタン
        LinearLayout okButton = view.findViewById(R.id.ok);
        // The layout must contain a view with id ok. Otherwise findViewById returns null and
        // setting the listener throws.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(TAG, "close fragment");
                closeSelf();
            }
        });

        return view;
    }

    // フラグメントを閉じる
    private void closeSelf() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // commit schedules the removal instead of running it at once. The fragment then passes
        // through its stop, which runs onStop below.
        fragmentManager.beginTransaction()
                .remove(this)
                .commit();
    }

    @Override
    public void onStop() {
        activity.onLoadStarted();
        super.onStop();
    }

}
