/*
 * Lists sites as rows with a check box, where a checked box means the site is shown and an
 * unchecked one means its id is in the saved filter set. Each row reads SiteFilterHash to set its
 * box. A tap toggles that id in the hash, which saves at once, and then marks the fragment dirty.
 */
package net.r401.ss2ch.viewer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.fragment.config.SiteFilterFragment;

public class SiteFilterAdapter extends ArrayAdapter<Item> {

    private static final String LOG_TAG = SiteFilterAdapter.class.getSimpleName();

    private final SiteFilterFragment fragment;
    private final LayoutInflater inflater;
    private final SiteFilterHash siteFilterHash;

    public SiteFilterAdapter(SiteFilterFragment f, List<Item> items) {
        super(f.requireActivity(), 0, items);
        Context context = getContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = f;

        // One SiteFilterHash per adapter, loaded from preferences here; the rows and the listeners
        // read and write this one copy.
        siteFilterHash = new SiteFilterHash(context);
    }

    @Override
    @SuppressLint({"InflateParams", "ViewHolder"})
    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        // データチェック
        Item item = getItem(position);
        if (item == null) return view;

        // レイアウト作成
        View inf;
        inf = inflater.inflate(R.layout.list_item_site_filter, null);

        // データをセット
        TextView itemTitle = inf.findViewById(R.id.item_name);
        itemTitle.setText(item.title);

        CheckBox itemCheck = inf.findViewById(R.id.item_site_filter_check);
        if (itemCheck != null) {
            // Checked is the inverse of filtered: an id in the set shows an unchecked box.
            itemCheck.setChecked(!siteFilterHash.containsId(item.itemId));
            itemCheck.setOnClickListener(new OnCbClickListener(item));
        }

        return inf;
    }

    private class OnCbClickListener implements View.OnClickListener {
        private final Item item;

        OnCbClickListener(Item n){item = n;}

        @Override
        public void onClick(View view) {
            // The new state comes from the set, not from the box, and is saved at once; the box's
            // own toggle on tap keeps the two in step.
            siteFilterHash.setFiltered(item.itemId, !siteFilterHash.containsId(item.itemId));
            fragment.setDirtyFlag(true);
        }
    }
}
