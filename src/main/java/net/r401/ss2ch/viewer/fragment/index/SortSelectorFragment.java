/*
 * A modal chooser for one of four list orders. Each order is a pair of values written to the Base:
 * layout "col2" or "col1", and viewMode "d" or "a". On open, toSortIndex turns the Base into an
 * index and the matching radio button is checked. The group listener then keeps selectedKey in
 * step with the checked button. OK runs applySortKey on the Base, which also resets it to page 1,
 * and asks the activity to open the list. Cancel or a tap outside the panel closes without
 * changes.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.ActionID;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

public class SortSelectorFragment extends BaseFragment {

    public static final String TAG = SortSelectorFragment.class.getSimpleName();

    private TextView titleView;
    private RadioGroup sortGroup;

    /**
     * Read from the arguments in onActivityCreated. OK changes this object in place.
     */
    private Base base;
    /**
     * Holds an order index from 0 to 3, matching the four radio buttons.
     */
    private int selectedKey = 0;

    /**
     * Fragment newInstance
     * @return fragment
     */
    public static SortSelectorFragment newInstance(Base base) {
        // The Base travels in the arguments under "base", which onActivityCreated reads.
        SortSelectorFragment fragment = new SortSelectorFragment();

        Bundle args = new Bundle();
        args.putParcelable("base", base);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * ソート項目の適用
     * @param base base
     * @param key key
     */
    private Base applySortKey(Base base, int key) {
        // Changes and returns the same Base. Example: key 2 sets layout "col1" and viewMode "d",
        // and the page becomes 1. Any key other than 0 to 3 returns the Base unchanged, page
        // included.
        switch (key) {
            case 0:
                base.layout = "col2";
                base.viewMode = "d";
                break;

            case 1:
                base.layout = "col2";
                base.viewMode = "a";
                break;

            case 2:
                base.layout = "col1";
                base.viewMode = "d";
                break;

            case 3:
                base.layout = "col1";
                base.viewMode = "a";
                break;

            default:
                return base;
        }
        // Reached only for keys 0 to 3, so a valid order always restarts at page 1.
        base.page = 1;  // ページは1ページ目扱い

        return base;
    }

    /**
     * Baseからindexに変換
     * @return index
     */
    private int toSortIndex(Base base) {
        // The inverse of applySortKey. Any other layout and viewMode pair maps to 0, so the first
        // button is checked.
        if (base.layout.equals("col2") && base.viewMode.equals("d")) {
            return 0;
        } else if (base.layout.equals("col2") && base.viewMode.equals("a")) {
            return 1;
        } else if (base.layout.equals("col1") && base.viewMode.equals("d")) {
            return 2;
        } else if (base.layout.equals("col1") && base.viewMode.equals("a")) {
            return 3;
        }
        return 0;
    }

    /**
     * このFragmentが動き出すときにActivityから呼ばれる
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // Runs after onCreateView, so titleView and sortGroup are already set.
        base = getArguments().getParcelable("base");
        titleView.setText(getString(R.string.button_sort));

        RadioButton key0 = sortGroup.findViewById(R.id.sort_key0);
        RadioButton key1 = sortGroup.findViewById(R.id.sort_key1);
        RadioButton key2 = sortGroup.findViewById(R.id.sort_key2);
        RadioButton key3 = sortGroup.findViewById(R.id.sort_key3);
        selectedKey = toSortIndex(base);
        // toSortIndex only returns 0 to 3, and 0 lands in default, so the first button is checked
        // for it.
        switch (selectedKey) {
            default:
                key0.setChecked(true);
                break;
            case 1:
                key1.setChecked(true);
                break;
            case 2:
                key2.setChecked(true);
                break;
            case 3:
                key3.setChecked(true);
                break;
        }

        // Added after the initial setChecked, so checking the starting button does not go through
        // this listener; selectedKey was already set from toSortIndex.
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unknown id falls into default and then into the sort_key0 case, so it selects
                // order 0.
                switch(checkedId) {
                    default:
                    case R.id.sort_key0:
                        selectedKey = 0;
                        break;
                    case R.id.sort_key1:
                        selectedKey = 1;
                        break;
                    case R.id.sort_key2:
                        selectedKey = 2;
                        break;
                    case R.id.sort_key3:
                        selectedKey = 3;
                        break;
                }
            }
        });
    }

    /**
     * viewの構成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sort_selector, container, false);

        titleView = view.findViewById(R.id.menu_title);
        sortGroup = view.findViewById(R.id.sort_key);

        // 親設定用ビュー群
        RelativeLayout outerLayout = view.findViewById(R.id.design_outer);  // アウター
        outerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info(TAG, "close : outer fragment");
                closeFragment();
            }
        });
        LinearLayout ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedKey starts at the order shown as checked.
                base = applySortKey(base, selectedKey);
                // Opens the list with the changed Base, which is now on page 1.
                activity.openList(ActionID.fromListType(base.type), base);
                closeFragment();
            }
        });
        LinearLayout cancel = view.findViewById(R.id.cancel);   // キャンセル
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        // Empty listener: taps on the inner panel are taken here instead of reaching the outer
        // layout, which would close the fragment.
        LinearLayout innerLayout = view.findViewById(R.id.design_inner);    // インナー
        innerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 目の前のfragmentをタッチ・スクロールしてもfragmentが消えないようにする
            }
        });

        return view;
    }
}
