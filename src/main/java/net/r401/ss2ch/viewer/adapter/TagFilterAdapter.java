/*
 * Shows tag filter entries as list rows with the tag label and a remove button. getView reads the
 * Tag at a position from the same list handed to ArrayAdapter and builds a fresh row for it. A tap
 * on the remove button deletes the tag from the database by its jid and asks the fragment to
 * remove the entry at the row's position.
 */
package net.r401.ss2ch.viewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Tag;
import net.r401.ss2ch.viewer.fragment.config.TagFilterFragment;

public class TagFilterAdapter extends ArrayAdapter<Tag> {

    private static final String LOG_TAG = TagFilterAdapter.class.getSimpleName();

    private final TagFilterFragment fragment;
    private final LayoutInflater inflater;
    private final DatabaseHelper dbHelper;
    /**
     * The same list passed to the superclass; getView reads it by position.
     */
    private final ArrayList<Tag> tags;

    public TagFilterAdapter(TagFilterFragment f, ArrayList<Tag> ts) {
        super(f.requireActivity(), 0, ts);
        fragment = f;
        Context ct = f.requireContext();
        inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dbHelper = DatabaseHelper.getInstance(f.getContext());
        tags = ts;
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    @NonNull
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        Tag ta = tags.get(position);

        // A null entry returns the passed-in view unchanged.
        if (ta == null) return v;
        // A new row is inflated on every call; the passed-in view is not reused.
        v = inflater.inflate(R.layout.list_item_tag_filter, null);

        String label;
        // The %s format only turns the label into text; a null label becomes the text "null".
        label = String.format("%s", ta.label);

        TextView itemName = v.findViewById(R.id.item_name);
        itemName.setText(label);

        // ボタン取得とリスナ登録
        Button removeButton = v.findViewById(R.id.button_tag_filter_remove);
        if (removeButton != null) {
            // The entry and its position are fixed when the row is bound, and a later tap uses
            // those values.
            removeButton.setOnClickListener(new OnBtClickListener(ta, position));
        }

        return v;
    }

    // 削除ボタンが押された時の処理
    private class OnBtClickListener implements View.OnClickListener {
        private final Tag tag;
        private final int position;

        OnBtClickListener(Tag ta, int pos){
            tag = ta;
            position = pos;
        }

        @Override
        public void onClick(View view) {
            Logger.info(LOG_TAG, "ITEM CLICK:" + tag.jid);

            // The database row is deleted by its jid, before the list entry is removed.
            dbHelper.deleteTag(tag.jid);
            fragment.removeItem(position);
        }
    }
}
