/*
 * Maps a list header (Base) to a row (Item) and back, and writes display text into each Item's
 * Style. Each style helper sets the title and builds a multi-line info string from the item's
 * fields and the date text from formatDateTime. applyStyles and applyCompactStyles choose a helper
 * for each item by its type and change the items in place.
 */
package net.r401.ss2ch.viewer.data.model;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts between Base and Item and fills in the display style of items.
 */
public class BIConverter {
    /**
     * Info becomes three labelled lines holding the tag name, the site name and the formatted
     * date.
     */
    public static void applyTagSiteStyle(Item item, Context context) {
        String tagSiteTemplate = "タグ: %s\nサイト： %s\n公開日: %s";
        item.style.title = item.title;
        item.style.info = String.format(tagSiteTemplate, item.tagName, item.siteName, formatDateTime(item.date, context));
    }


    /**
     * Uses the same fields as the tag/site style but packs them into two lines: the tag name, then
     * the date and site name separated by four spaces.
     */
    public static void applyCompactStyle(Item item, Context context) {
        String compactTemplate = "%s\n%s    %s";
        item.style.title = item.title;
        item.style.info = String.format(compactTemplate, item.tagName, formatDateTime(item.date, context), item.siteName);
    }

    /**
     * Copies only the header fields that an Item also has, with name becoming title and listId
     * becoming itemId. pageCount, position and limit are dropped, and every other Item field keeps
     * its default.
     */
    public static Item toItem(Base db) {
        Item item = new Item();
        item.itemId = db.listId;
        item.title = db.name;
        item.type = db.type;
        item.date = db.date;
        item.page = db.page;
        item.viewMode = db.viewMode;
        item.layout = db.layout;
        item.filter = db.filter;
        item.mark = db.mark;
        return item;
    }

    /**
     * Joins the device's long date format to a 24-hour hour/minute pattern with one space between
     * them; both are formatted in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Long unixTime, Context context) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH時mm分");
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        Date date = new Date(unixTime);
        return dateFormat.format(date) + ' ' + timeFormat.format(date);
    }

    public static Base toBase(Item item) {
        return toBaseWithType(item, item.type);
    }

    /**
     * Reverses toItem, but with a type the caller chooses. pageCount is always reset to 1, and
     * position and limit keep the Base default of 0.
     */
    public static Base toBaseWithType(Item item, ListType type) {
        Base base = new Base();
        base.listId = item.itemId;
        base.name = item.title;
        base.type = type;
        base.date = item.date;
        base.page = item.page;
        base.pageCount = 1;
        base.viewMode = item.viewMode;
        base.layout = item.layout;
        base.filter = item.filter;
        base.mark = item.mark;
        return base;
    }

    /**
     * Restyles the items in place and returns the same list. Only ARCHIVE gets the tag/site style;
     * ARCHIVES, which is the Item default, and every other type fall through to the update style.
     */
    public static ItemList applyStyles(ItemList list, Context context) {
        for (Item item : list.items) {
            switch (item.type) {
                case ARCHIVE:
                    applyTagSiteStyle(item, context);
                    break;
                default:
                    applyUpdateStyle(item, context);
                    break;
            }
        }
        return list;
    }

    /**
     * Works like applyStyles, except that ARCHIVE items get the compact two-line layout.
     */
    public static ItemList applyCompactStyles(ItemList list, Context context) {
        for (Item item : list.items) {
            switch (item.type) {
                case ARCHIVE:
                    applyCompactStyle(item, context);
                    break;
                default:
                    applyUpdateStyle(item, context);
                    break;
            }
        }
        return list;
    }

    /**
     * Info is a single labelled line holding the formatted date, with no tag or site.
     */
    public static void applyUpdateStyle(Item item, Context context) {
        String latestTemplate = "更新日: %s";
        item.style.title = item.title;
        item.style.info = String.format(latestTemplate, formatDateTime(item.date, context));
    }
}
