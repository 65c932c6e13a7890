/*
 * Loads item lists for the index screens, from the local history database for MARK and RECENT
 * lists and from a JSON web query for every other type. fetchItems then removes items the user has
 * hidden by author id, user id, tag or site, adds the number removed to the list's count, applies
 * compact or normal display styles according to the item-height setting, and broadcasts status 90.
 * fetchItemList does the same without the filtering, and fetchItemDetail re-queries a single item
 * as a SELECTOR list. Every call overwrites the shared items field with its latest result.
 */
package net.r401.ss2ch.viewer.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import net.r401.android.common.LocalBroadCast;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.adapter.SiteFilterHash;
import net.r401.ss2ch.viewer.data.model.BIConverter;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.data.web.JsonQuery;

public class DataManager {
    private final Context context;
    /**
     * Holds the list from the most recent fetch call; each call replaces it.
     */
    private ItemList items;
    private final DatabaseHelper database;

    public DataManager(Context context) {
        this.context = context;
        database = DatabaseHelper.getInstance(context);
        items = null;
    }

    /**
     * Removes, in place, each item whose authorId is among the database's marked author ids and
     * returns how many were removed. Iterator.remove lets the list shrink during the loop without
     * a ConcurrentModificationException.
     */
    private int removeMarked(final ArrayList<Item> list) {
        int count = 0;
        Set<Integer> marked_author_ids = database.getAuthorIds();

        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item t = it.next();
            if (marked_author_ids.contains(t.authorId)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Checks each item's userId, not a name field, against the stored author names.
     */
    private int removeHiddenNames(final ArrayList<Item> list) {
        int count = 0;
        Set<String> marked_author_names = database.getAuthorNames();

        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item t = it.next();
            if (marked_author_names.contains(t.userId)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    private int removeHiddenGroups(final ArrayList<Item> list) {
        int count = 0;
        Set<Integer> marked_tag_ids = database.getTagIds();

        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item t = it.next();
            if (marked_tag_ids.contains(t.tagId)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Filtered site ids are held as strings, so each siteId goes through String.valueOf before the
     * lookup; siteId 42 is looked up as "42".
     */
    private int removeFilteredSites(final ArrayList<Item> list) {
        int count = 0;
        SiteFilterHash siteFilterHash = new SiteFilterHash(context);
        Set<String> filtered_siteids = siteFilterHash.getIds();

        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item t = it.next();
            if (filtered_siteids.contains(String.valueOf(t.siteId))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public ItemList fetchItems(Base blist) {
        ItemList data;

        // All types other than MARK and RECENT, including SITES, AUTHORS and TAGS, go through a
        // JsonQuery built with false here, while fetchItemDetail builds one with true.
        switch (blist.type) {
            case MARK:
            case RECENT:
                data = database.queryHistory(blist);
                break;
            default:
                JsonQuery query = new JsonQuery(context, false);
                data = query.get(blist);
        }

        items = data;

        // The list type picks the filters, and the default applies all four. Each removal is added
        // to count, which starts at 0 and is shown as the filtered count: twenty items with three
        // removed leave count 3 and a list of 17.
        switch (blist.type) {
            case SITES:
                items.count += removeFilteredSites(items.items);
                break;
            case AUTHORS:
                items.count += removeMarked(items.items);
                break;
            case TAGS:
                items.count += removeHiddenGroups(items.items);
                break;
            default:
                items.count += removeFilteredSites(items.items);
                items.count += removeHiddenGroups(items.items);
                items.count += removeMarked(items.items);
                items.count += removeHiddenNames(items.items);
                break;
        }

        UserConfig c = new UserConfig(context);

        // A stored item height of "0" selects the compact layout; when the setting is missing it
        // defaults to "1", which gives the normal styles.
        if (c.getString(UserConfigParam.SP_INDEX_ITEM_HEIGHT, "1").equals("0")) {
            BIConverter.applyCompactStyles(items, context);
        } else {
            BIConverter.applyStyles(items, context);
        }

        // Status 90 is broadcast only after filtering and styling, once the returned list is
        // final.
        new LocalBroadCast(context).sendStatus(90);
        return items;
    }

    /**
     * Uses the same source choice, styling and broadcast as fetchItems, but removes no hidden
     * items, so count stays as the source returned it.
     */
    public ItemList fetchItemList(Base blist) {
        ItemList data;
        switch (blist.type) {
            case MARK:
            case RECENT:
                data = database.queryHistory(blist);
                break;
            default:
                JsonQuery query = new JsonQuery(context, false);
                data = query.get(blist);
        }

        items = data;

        UserConfig c = new UserConfig(context);
        if (c.getString(UserConfigParam.SP_INDEX_ITEM_HEIGHT, "1").equals("0")) {
            BIConverter.applyCompactStyles(items, context);
        } else {
            BIConverter.applyStyles(items, context);
        }

        new LocalBroadCast(context).sendStatus(90);
        return items;
    }

    public Item fetchItemDetail(Item item) {
        Base b = BIConverter.toBase(item);

        JsonQuery query = new JsonQuery(context, true);
        // The type is overwritten after conversion, so whatever type toBase set is ignored and the
        // query runs as SELECTOR.
        b.type = ListType.SELECTOR;
        items = query.get(b);

        // Only the first result is returned, and an empty result list makes get(0) throw
        // IndexOutOfBoundsException.
        return items.items.get(0);
    }
}
