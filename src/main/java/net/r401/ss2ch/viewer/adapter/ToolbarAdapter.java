/*
 * Draws the toolbar spinner's items, both the closed view and the drop-down rows, from a list of
 * ToolbarItem that it shares with ToolbarSpinner. Both view methods reuse a passed-in view or
 * inflate the layout given at construction. They set title, text size, icon and theme colours when
 * the item has a board and the layout has the text view. getCount reads the shared list, so items
 * added or removed there appear after notifyDataSetChanged.
 */
package net.r401.ss2ch.viewer.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.adapter.model.ToolbarItem;

class ToolbarAdapter extends ArrayAdapter<ToolbarItem> implements SpinnerAdapter {

    /**
     * The same list that ToolbarSpinner fills and edits; getCount and both view methods read it
     * directly.
     */
    private ArrayList<ToolbarItem> items;
    private LayoutInflater inflater;
    /**
     * The resource id passed to the superclass, used here as the layout to inflate.
     */
    private int layoutId;
    private boolean darkTheme;

    // コンストラクタ
    ToolbarAdapter(Context context, int textViewResourceId, ArrayList<ToolbarItem> object, boolean dark) {
        super(context, textViewResourceId, object);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = textViewResourceId;
        items = object;
        darkTheme = dark;
    }

    @Override
    public ToolbarItem getItem(int position) {
        // Returns null for any position; the view methods read the list themselves rather than
        // calling this.
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View v;

        // 新しいVIewを作るか作らないか
        if (convertView == null) {
            v = this.inflater.inflate(layoutId, null);
        } else {
            v = convertView;
        }

        // データ設定
        ToolbarItem item = items.get(position);
        // If the item is null or has no board, or the layout lacks the text view, the view is
        // returned without any data set.
        if (item != null && item.board != null && v.findViewById(R.id.textViewSpinner) != null) {
            // Titles over 7 characters get 12dp text, else 14dp: an 8-character title gets 12, a
            // 7-character one 14.
            int textSize = (item.title.length() > 7) ? 12 : 14;

            ((TextView) (v.findViewById(R.id.textViewSpinner))).setText(item.title);
            ((TextView) (v.findViewById(R.id.textViewSpinner))).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            ((ImageView) (v.findViewById(R.id.imageViewSpinner))).setImageResource(item.icon);

            // The dark theme gets the dark selector and white text; the light theme gets the
            // normal selector and black text.
            if (darkTheme) {
                v.setBackgroundResource(R.drawable.selector_toolbar_item_dark);
                ((TextView) (v.findViewById(R.id.textViewSpinner))).setTextColor(getContext().getResources().getColor(R.color.white));
            }
            else {
                v.setBackgroundResource(R.drawable.selector_toolbar_item_normal);
                ((TextView) (v.findViewById(R.id.textViewSpinner))).setTextColor(getContext().getResources().getColor(R.color.black));
            }
        }

        return v;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when items are removed.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v;

        // 新しいVIewを作るか作らないか
        if (convertView == null) {
            v = this.inflater.inflate(layoutId, null);
        } else {
            v = convertView;
        }

        // データ設定
        ToolbarItem item = items.get(position);
        // Same checks as the drop-down row, so the closed spinner shows the selected item the same
        // way.
        if (item != null && item.board != null && v.findViewById(R.id.textViewSpinner) != null) {
            int textSize = (item.title.length() > 7) ? 12 : 14;

            ((TextView) v.findViewById(R.id.textViewSpinner)).setText(item.title);
            ((TextView) v.findViewById(R.id.textViewSpinner)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            ((ImageView) v.findViewById(R.id.imageViewSpinner)).setImageResource(item.icon);

            if (darkTheme) {
                v.setBackgroundResource(R.drawable.selector_toolbar_item_dark);
                ((TextView) v.findViewById(R.id.textViewSpinner)).setTextColor(getContext().getResources().getColor(R.color.white));
            }
            else {
                v.setBackgroundResource(R.drawable.selector_toolbar_item_normal);
                ((TextView) v.findViewById(R.id.textViewSpinner)).setTextColor(getContext().getResources().getColor(R.color.black));
            }
        }

        return v;
    }
}
