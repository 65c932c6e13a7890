/*
 * Turns parsed web JSON responses into ItemList values. Each converter builds the list header from
 * the response stem with convertStem, keeping the view settings from the caller's Base, and builds
 * the rows with the leaf parser for that kind of response. Selector responses reuse the archive
 * parser, and the leaf parsers differ only in which id field receives leaf.id. A missing JSON
 * field falls back to a fixed default, and dates go through parseDate.
 */
package net.r401.ss2ch.viewer.data.web;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;

/**
 * JSON to Internal
 */
final class JIConverter {
    /**
     * A null stem gives a default Base without reading base. Otherwise base must be non-null,
     * because viewMode, layout and filter come from it while the other values come from the JSON.
     * mark, position and limit stay at 0.
     */
    private static Base convertStem(JsonEntry.Stem json, Base base) {
        Base target = new Base();
        if (json == null) return target;
        target.listId = (json.id != null) ? json.id : 0;
        target.name = (json.name != null) ? translateTitle(json.name) : "";
        // For example, "tag_archives" becomes TAG_ARCHIVES and then TAG, an unknown key becomes
        // NULL and stays NULL, and a missing type gives ARCHIVES.
        target.type = (json.type != null) ? mapArchiveType(ListType.fromKey(json.type)) : ListType.ARCHIVES;
        // A missing date gives 0, but an empty string reaches parseDate and becomes the current
        // time.
        target.date = (json.date != null) ? parseDate(json.date) : 0;
        target.page = (json.page != null) ? json.page : 1;
        target.pageCount = (json.pages != null) ? json.pages : 1;
        target.viewMode = (base.viewMode != null) ? base.viewMode : "d";
        target.layout = (base.layout != null) ? base.layout : "col2";
        target.filter = (base.filter != null) ? base.filter : "";
        return target;
    }

    /**
     * Replaces three fixed listing titles with other labels; any other title passes through
     * unchanged.
     */
    private static String translateTitle(String title) {
        switch (title) {
            case "作品一覧":
                return "更新情報";
            case "サイト一覧":
                return "まとめサイト";
            case "タグ一覧":
                return "タグ";
            default:
                return title;
        }
    }

    /**
     * Turns each *_ARCHIVES kind into its single kind (TAG, SITE or AUTHOR); every other type is
     * returned unchanged.
     */
    private static ListType mapArchiveType(ListType type) {
        switch (type) {
            case TAG_ARCHIVES:
                return ListType.TAG;
            case SITE_ARCHIVES:
                return ListType.SITE;
            case AUTHOR_ARCHIVES:
                return ListType.AUTHOR;
            default:
                return type;
        }
    }

    /**
     * A null leaf array gives an empty list. Each leaf becomes a new Item whose fields copy the
     * JSON values or default to 0 or empty. layout, viewMode, page, filter and mark keep the Item
     * defaults, and a leaf with no type becomes ARCHIVES.
     */
    private static ArrayList<Item> parseArchiveLeaves(ArrayList<JsonEntry.Leaf> leaves) {
        ArrayList<Item> list = new ArrayList<>();
        if (leaves == null) {
            return list;
        }
        for (JsonEntry.Leaf leaf : leaves) {
            Item item = new Item();
            item.itemId = (leaf.id != null) ? leaf.id : 0;
            item.title = (leaf.name != null) ? leaf.name : "";
            item.type = (leaf.type != null) ? ListType.fromKey(leaf.type) : ListType.ARCHIVES;
            item.date = (leaf.date != null) ? parseDate(leaf.date) : 0;
            item.siteId = (leaf.site_id != null) ? leaf.site_id : 0;
            item.siteName = (leaf.site_name != null) ? leaf.site_name : "";
            item.tagId = (leaf.tag_id != null) ? leaf.tag_id : 0;
            item.tagName = (leaf.tag_name != null) ? leaf.tag_name : "";
            item.hash = (leaf.hash != null) ? leaf.hash : "";
            item.authorId = (leaf.author_id != null) ? leaf.author_id : 0;
            item.authorName = (leaf.author_name != null) ? leaf.author_name : "";
            item.userId = (leaf.uid != null) ? leaf.uid : "";
            item.cssText = (leaf.css != null) ? leaf.css : "";
            item.url = (leaf.url != null) ? leaf.url : "";
            list.add(item);
        }
        return list;
    }

    /**
     * Maps leaves the same way as parseArchiveLeaves, except that authorId is copied from leaf.id.
     * leaf.author_id is ignored, so authorId equals itemId.
     */
    private static ArrayList<Item> parseAuthorLeaves(ArrayList<JsonEntry.Leaf> leaves) {
        ArrayList<Item> list = new ArrayList<>();
        if (leaves == null) {
            return list;
        }
        for (JsonEntry.Leaf leaf : leaves) {
            Item item = new Item();
            item.itemId = (leaf.id != null) ? leaf.id : 0;
            item.title = (leaf.name != null) ? leaf.name : "";
            item.type = (leaf.type != null) ? ListType.fromKey(leaf.type) : ListType.ARCHIVES;
            item.date = (leaf.date != null) ? parseDate(leaf.date) : 0;
            item.siteId = (leaf.site_id != null) ? leaf.site_id : 0;
            item.siteName = (leaf.site_name != null) ? leaf.site_name : "";
            item.tagId = (leaf.tag_id != null) ? leaf.tag_id : 0;
            item.tagName = (leaf.tag_name != null) ? leaf.tag_name : "";
            item.hash = (leaf.hash != null) ? leaf.hash : "";
            item.authorId = (leaf.id != null) ? leaf.id : 0;
            item.authorName = (leaf.author_name != null) ? leaf.author_name : "";
            item.userId = (leaf.uid != null) ? leaf.uid : "";
            item.cssText = (leaf.css != null) ? leaf.css : "";
            item.url = (leaf.url != null) ? leaf.url : "";
            list.add(item);
        }
        return list;
    }

    /**
     * Maps leaves the same way as parseArchiveLeaves, except that siteId is taken from leaf.id, so
     * it equals itemId; leaf.site_id is never read.
     */
    private static ArrayList<Item> parseSiteLeaves(ArrayList<JsonEntry.Leaf> leaves) {
        ArrayList<Item> list = new ArrayList<>();
        if (leaves == null) {
            return list;
        }
        for (JsonEntry.Leaf leaf : leaves) {
            Item item = new Item();
            item.itemId = (leaf.id != null) ? leaf.id : 0;
            item.title = (leaf.name != null) ? leaf.name : "";
            item.type = (leaf.type != null) ? ListType.fromKey(leaf.type) : ListType.ARCHIVES;
            item.date = (leaf.date != null) ? parseDate(leaf.date) : 0;
            item.siteId = (leaf.id != null) ? leaf.id : 0;
            item.siteName = (leaf.site_name != null) ? leaf.site_name : "";
            item.tagId = (leaf.tag_id != null) ? leaf.tag_id : 0;
            item.tagName = (leaf.tag_name != null) ? leaf.tag_name : "";
            item.hash = (leaf.hash != null) ? leaf.hash : "";
            item.authorId = (leaf.author_id != null) ? leaf.author_id : 0;
            item.authorName = (leaf.author_name != null) ? leaf.author_name : "";
            item.userId = (leaf.uid != null) ? leaf.uid : "";
            item.cssText = (leaf.css != null) ? leaf.css : "";
            item.url = (leaf.url != null) ? leaf.url : "";
            list.add(item);
        }
        return list;
    }

    /**
     * Maps leaves the same way as parseArchiveLeaves, except that tagId is taken from leaf.id, so
     * it equals itemId; leaf.tag_id is never read.
     */
    private static ArrayList<Item> parseTagLeaves(ArrayList<JsonEntry.Leaf> leaves) {
        ArrayList<Item> list = new ArrayList<>();
        if (leaves == null) {
            return list;
        }
        for (JsonEntry.Leaf leaf : leaves) {
            Item item = new Item();
            item.itemId = (leaf.id != null) ? leaf.id : 0;
            item.title = (leaf.name != null) ? leaf.name : "";
            item.type = (leaf.type != null) ? ListType.fromKey(leaf.type) : ListType.ARCHIVES;
            item.date = (leaf.date != null) ? parseDate(leaf.date) : 0;
            item.siteId = (leaf.site_id != null) ? leaf.site_id : 0;
            item.siteName = (leaf.site_name != null) ? leaf.site_name : "";
            item.tagId = (leaf.id != null) ? leaf.id : 0;
            item.tagName = (leaf.tag_name != null) ? leaf.tag_name : "";
            item.hash = (leaf.hash != null) ? leaf.hash : "";
            item.authorId = (leaf.author_id != null) ? leaf.author_id : 0;
            item.authorName = (leaf.author_name != null) ? leaf.author_name : "";
            item.userId = (leaf.uid != null) ? leaf.uid : "";
            item.cssText = (leaf.css != null) ? leaf.css : "";
            item.url = (leaf.url != null) ? leaf.url : "";
            list.add(item);
        }
        return list;
    }

    /**
     * A null json yields an empty list whose info holds only the status code, in position.
     */
    static ItemList convertArchives(JsonEntry.Archives json, Base base, int statusCode) {
        ItemList target = new ItemList();
        target.info.position = statusCode;
        if (json == null) {
            return target;
        }
        // convertStem returns a new Base, so the status code placed in position above is not
        // carried over into this header.
        target.info = convertStem(json.stem, base);
        target.items = parseArchiveLeaves(json.leaves);
        return target;
    }

    /**
     * Handles authors responses the same way as convertArchives, with authorId taken from each
     * leaf's id.
     */
    static ItemList convertAuthors(JsonEntry.Authors json, Base base, int statusCode) {
        ItemList target = new ItemList();
        target.info.position = statusCode;
        if (json == null) {
            return target;
        }
        target.info = convertStem(json.stem, base);
        target.items = parseAuthorLeaves(json.leaves);
        return target;
    }

    /**
     * Handles selector responses with the same stem handling and the archive leaf parser,
     * unchanged.
     */
    static ItemList convertSelector(JsonEntry.Selector json, Base base, int statusCode) {
        ItemList target = new ItemList();
        target.info.position = statusCode;
        if (json == null) {
            return target;
        }
        target.info = convertStem(json.stem, base);
        target.items = parseArchiveLeaves(json.leaves);
        return target;
    }

    /**
     * Handles sites responses the same way, with siteId taken from each leaf's id.
     */
    static ItemList convertSites(JsonEntry.Sites json, Base base, int statusCode) {
        ItemList target = new ItemList();
        target.info.position = statusCode;
        if (json == null) {
            return target;
        }
        target.info = convertStem(json.stem, base);
        target.items = parseSiteLeaves(json.leaves);
        return target;
    }

    /**
     * Handles tags responses the same way, with tagId taken from each leaf's id.
     */
    static ItemList convertTags(JsonEntry.Tags json, Base base, int statusCode) {
        ItemList target = new ItemList();
        target.info.position = statusCode;
        if (json == null) {
            return target;
        }
        target.info = convertStem(json.stem, base);
        target.items = parseTagLeaves(json.leaves);
        return target;
    }

    /**
     * Null or empty input returns the current time. Otherwise every T becomes a space and every Z
     * is removed, so text shaped like yyyy-MM-ddTHH:mm:ssZ is parsed as yyyy-MM-dd HH:mm:ss in
     * Asia/Tokyo local time and returned as epoch milliseconds.
     */
    @SuppressLint("SimpleDateFormat")
    private static Long parseDate(String date) {
        if (date != null && !date.equals("")) {
            date = date.replaceAll("T", " ").replaceAll("Z", "");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            try {
                return dateFormat.parse(date).getTime();
            } catch (ParseException e) {
                // A parse failure is only logged and then falls through to return the current
                // time; the exception is not rethrown.
                e.printStackTrace();
            }
        }
        return System.currentTimeMillis();
    }
}
