/*
 * Holds the toolbar's tab list: seven fixed entries built in the constructor, plus at most one
 * extra tab added by addBase. createAdapter must be called before removeExtraItems or addBase,
 * since both notify the adapter it stores. Lookups by position or type read the same list the
 * adapter shows.
 */
package net.r401.ss2ch.viewer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.r401.ss2ch.viewer.R;
import net.r401.ss2ch.viewer.adapter.model.ToolbarItem;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ListType;

public class ToolbarSpinner {

    private ArrayList<ToolbarItem> items;
    private ToolbarAdapter adapter;
    private boolean darkTheme;
    /**
     * The list size once the constructor ends, 7; positions from this value on hold the added tab.
     */
    private int defaultCount;

    public ToolbarSpinner(Context context, boolean dark) {
        Base b;
        items = new ArrayList<>();

        this.darkTheme = dark;

        b = new Base(ListType.ARCHIVES, context.getString(R.string.archives));
        this.items.add(new ToolbarItem(R.drawable.tab_list, b.name, b));

        b = new Base(ListType.TAGS, context.getString(R.string.tags));
        this.items.add(new ToolbarItem(R.drawable.tab_list, b.name, b));

        b = new Base(ListType.SITES, context.getString(R.string.sites));
        this.items.add(new ToolbarItem(R.drawable.tab_list, b.name, b));

        b = new Base(ListType.C_TOP, context.getString(R.string.c_top));
        this.items.add(new ToolbarItem(R.drawable.tab_list, b.name, b));

        b = new Base(ListType.C_100, context.getString(R.string.c_100));
        this.items.add(new ToolbarItem(R.drawable.tab_list, b.name, b));

        b = new Base(ListType.MARK, context.getString(R.string.mark));
        // Mark and recent tabs set their own layout and view mode and use a theme-dependent icon;
        // the first five leave those fields as the Base constructor sets them and use the list
        // icon.
        b.layout = "col1";
        b.viewMode = "a";
        int resId = this.darkTheme ? R.drawable.tab_mark_dark : R.drawable.tab_mark_light;
        this.items.add(new ToolbarItem(resId, b.name, b));

        b = new Base(ListType.RECENT, context.getString(R.string.recent));
        b.layout = "col2";
        b.viewMode = "d";
        resId = this.darkTheme ? R.drawable.tab_recent_dark : R.drawable.tab_recent_light;
        this.items.add(new ToolbarItem(resId, b.name, b));

        this.defaultCount = items.size();
    }

    public ArrayAdapter<ToolbarItem> createAdapter(Context context) {
        adapter = new ToolbarAdapter(context, R.layout.toolbar_spinner_item, this.items , this.darkTheme);

        return adapter;
    }

    public int getCount() {
        return this.items.size();
    }

    public Base getBase(int position) {
        if (position < items.size()) {
            return items.get(position).board.copy();
        }
        // A position past the end gets a new ARCHIVES Base with an empty name.
        return new Base(ListType.ARCHIVES, "");
    }

    public int indexOfType(ListType listType) {
        int i = 0;
        for (ToolbarItem ti:items) {
            if (listType == ti.board.type) {
                return i;
            }
            i++;
        }

        // An absent type gives 0, the same as the first tab, ARCHIVES.
        return 0;
    }

    public ListType getListType(int position) {
        // A position past the end falls back to the first tab.
        ToolbarItem item = (position >= items.size()) ? items.get(0) : items.get(position);
        return item.board.type;
    }

    public Boolean isBeyondDefault(int position) {
        // True from defaultCount on, where addBase puts the extra tab; with 7 defaults position 7
        // is true and 6 is false.
        return defaultCount <= position;
    }

    public void removeExtraItems() {
        int srcCount = this.items.size();
        // Only the last item is removed, and only when the list is longer than the defaults.
        if (srcCount > defaultCount) {
            this.items.remove(srcCount - 1);
        }
        // Needs createAdapter first, since the adapter field is set only there.
        adapter.notifyDataSetChanged();
    }

    // リストに新しいボードのタブを加える。すでに存在していたら0を返す。
    public int addBase(Base b, Context context) {
        removeExtraItems();

        for (ToolbarItem item : items) {
            // Tabs are matched by type alone, so a Base whose type is already present is not added
            // even if its other fields differ; any extra tab was removed just above.
            if (item.board.type == b.type) {
                // すでに存在している
                return 0;
            }
        }

        String typeName = b.type.getLocalizedLabel(context);

        // 存在していないので追加する
        items.add(new ToolbarItem(R.drawable.tab_list, typeName, b));
        adapter.notifyDataSetChanged();

        // Returns the new size, 8 after the seven defaults, which a caller can tell apart from the
        // 0 returned for an existing type.
        return items.size();
    }
}
