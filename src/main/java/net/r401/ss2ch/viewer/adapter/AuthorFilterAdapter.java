/*
 * Shows author filter entries as list rows, each with a label and a remove button. getView reads
 * the Author at a position from the same list handed to ArrayAdapter and builds a fresh row for
 * it. A tap on a row's remove button deletes that author from the database by its jid and then
 * asks the fragment to remove the entry at the row's position.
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
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.fragment.config.AuthorFilterFragment;

public class AuthorFilterAdapter extends ArrayAdapter<Author> {

    private static final String LOG_TAG = AuthorFilterAdapter.class.getSimpleName();

    private final AuthorFilterFragment fragment;
    private final LayoutInflater inflater;
    private final DatabaseHelper dbHelper;
    /**
     * The very list given to the superclass; getView indexes it directly instead of calling
     * getItem.
     */
    private final ArrayList<Author> authors;

    public AuthorFilterAdapter(AuthorFilterFragment f, ArrayList<Author> ts) {
        super(f.requireActivity(), 0, ts);
        fragment = f;
        Context ct = f.requireContext();
        inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dbHelper = DatabaseHelper.getInstance(ct);
        authors = ts;
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    @NonNull
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        Author au = authors.get(position);

        // A null entry returns the passed-in view unchanged, with no label or button set up.
        if (au == null) return v;
        // A new row is inflated on every call; the passed-in view is never reused.
        v = inflater.inflate(R.layout.list_item_author_filter, null);

        String label;
        // Type 0 shows the name (the trip), any other type shows the uid (the id).
        if (au.type == 0) {
            label = String.format("%s: %s", fragment.getString(R.string.author_trip), au.name);
        } else {
            label = String.format("%s: %s", fragment.getString(R.string.author_id), au.uid);
        }

        TextView itemName = v.findViewById(R.id.item_name);
        itemName.setText(label);

        // ボタン取得とリスナ登録
        Button removeButton = v.findViewById(R.id.button_author_filter_remove);
        if (removeButton != null) {
            // The listener captures the entry and its position when the row is bound, so a later
            // tap acts on those stored values.
            removeButton.setOnClickListener(new OnBtClickListener(au, position));
        }

        return v;
    }

    // 削除ボタンが押された時の処理
    private class OnBtClickListener implements View.OnClickListener {
        private final Author author;
        private final int position;

        OnBtClickListener(Author au, int pos){
            author = au;
            position = pos;
        }

        @Override
        public void onClick(View view) {
            Logger.info(LOG_TAG, "ITEM CLICK:" + author.jid);

            // The database row goes first, then the fragment removes the list entry at the
            // captured position.
            dbHelper.deleteAuthor(author.jid);
            fragment.removeItem(position);
        }
    }
}
