/*
 * A modal page chooser. A NumberPicker offers pages 1 through the Base's pageCount and starts on
 * the current page. onCreateView finds the views and wires the buttons; onActivityCreated reads
 * the Base from the arguments and sets the picker's range. OK writes the chosen page into that
 * Base and asks the activity to open the list with it. Cancel or a tap outside the panel closes
 * the fragment without changes.
 */
package net.r401.ss2ch.viewer.fragment.index;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.ActionID;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.fragment.BaseFragment;

public class PagePickerFragment extends BaseFragment {

    public static final String TAG = PagePickerFragment.class.getSimpleName();

    private TextView titleView;
    private NumberPicker picker;

    /**
     * Read from the arguments in onActivityCreated. OK changes and reuses this same object.
     */
    private Base base;
    /**
     * Starts at the page shown; changed by the picker's value-change listener.
     */
    private int selectedPage = 1;

    /**
     * Fragment newInstance
     * @return fragment
     */
    public static PagePickerFragment newInstance(Base base) {
        // The Base travels in the arguments under "base", which onActivityCreated reads.
        PagePickerFragment fragment = new PagePickerFragment();

        Bundle args = new Bundle();
        args.putParcelable("base", base);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * NumberPicker の選択項目の区画線
     */
    private void setDividerDrawable(NumberPicker np) {
        // Uses reflection to find NumberPicker's field named mSelectionDivider and replace its
        // drawable. If no field has that name, the loop ends and nothing changes.
        Field[] npFields = NumberPicker.class.getDeclaredFields();
        for (Field npField : npFields) {
            if (npField.getName().equals("mSelectionDivider")) {
                // The field is not public, so access has to be opened before set can write it.
                npField.setAccessible(true);
                try {
                    npField.set(np, getResources().getDrawable(R.drawable.numberpicker_divider));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    // A failed assignment is only printed; the picker keeps its own divider.
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * このFragmentが動き出すときにActivityから呼ばれる
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "onActivityCreated");

        // Runs after onCreateView, so picker and titleView are already set.
        base = getArguments().getParcelable("base");
        titleView.setText(getString(R.string.button_jump));
        // Example: pageCount 5 and page 3 give a picker from 1 to 5 that starts at 3.
        picker.setMinValue(1);
        picker.setMaxValue(base.pageCount);
        picker.setValue(base.page);
        // Read back from the picker, so selectedPage matches what the picker actually shows.
        selectedPage = picker.getValue();

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedPage = newVal;
            }
        });
    }

    /**
     * viewの構成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_page_picker, container, false);

        titleView = view.findViewById(R.id.menu_title);
        picker = view.findViewById(R.id.number_picker);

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
                // Writes the choice into the Base from the arguments and hands that same object to
                // openList.
                base.page = selectedPage;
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
        LinearLayout innerLayout = view.findViewById(R.id.design_inner);    // インナー
        innerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 目の前のfragmentをタッチ・スクロールしてもfragmentが消えないようにする
            }
        });

        // Applied once, when the view is created.
        setDividerDrawable(picker);

        return view;
    }
}
