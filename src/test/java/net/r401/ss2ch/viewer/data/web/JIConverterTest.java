/*
 * Feeds hand-built JsonEntry stems and leaves to JIConverter's convert methods and checks the
 * ItemList they return. The stem supplies list id, name, type, date and paging. View mode, layout
 * and filter come from the request Base, and the status code is kept in info.position. leaf fills
 * every field with a distinct value, so a wrong mapping shows up as a mismatched number.
 */
package net.r401.ss2ch.viewer.data.web;

import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JIConverterTest {

    /**
     * The positional arguments are, in order: id, name, date, type, site id 5, site name, tag id
     * 6, tag name, hash, author id 7, author name, uid, CSS selector and URL.
     */
    private static JsonEntry.Leaf leaf(Integer id, String type) {
        return new JsonEntry.Leaf(id, "name" + id, "2026-01-02T03:04:05Z", type, 5, "site", 6, "tag", "h", 7,
                "author", "uid", "div.x", "http://b.example/1");
    }

    private static Base request() {
        Base base = new Base(ListType.TAGS);
        base.page = 3;
        base.viewMode = "a";
        base.layout = "col1";
        base.filter = "word";
        return base;
    }

    @Test
    public void stemTakesPagingFromJsonAndViewSettingsFromTheRequest() {
        // The stem arguments are id, name, date, type, page and page count.
        JsonEntry.Stem stem = new JsonEntry.Stem(4, "サイト一覧", "2026-01-02T03:04:05Z", "site_archives", 9, 5);
        ItemList list = JIConverter.convertArchives(new JsonEntry.Archives(stem, new ArrayList<>()), request(), 200);
        Base info = list.info;
        // The stem type "site_archives" becomes ListType.SITE, and the name comes back as "まとめサイト"
        // rather than the stem's own name. Page 9 and page count 5 are taken as given.
        assertEquals(List.of(4, "まとめサイト", ListType.SITE, 9, 5, "a", "col1", "word"),
                List.of(info.listId, info.name, info.type, info.page, info.pageCount, info.viewMode, info.layout, info.filter));
        // The date string is parsed as UTC into epoch milliseconds.
        assertEquals(1767290645000L, (long) info.date);
    }

    @Test
    public void missingStemFieldsFallBack() {
        JsonEntry.Stem stem = new JsonEntry.Stem(null, null, null, null, null, null);
        Base info = JIConverter.convertTags(new JsonEntry.Tags(stem, null), request(), 200).info;
        // Missing values become 0, empty text, ARCHIVES, page 1 of 1 and date 0.
        assertEquals(List.of(0, "", ListType.ARCHIVES, 1, 1, 0L), List.of(info.listId, info.name, info.type, info.page, info.pageCount, info.date));
        JsonEntry.Stem unparseable = new JsonEntry.Stem(1, "x", "yesterday", "nonsense", 1, 1);
        Base odd = JIConverter.convertTags(new JsonEntry.Tags(unparseable, null), request(), 200).info;
        assertEquals(ListType.NULL, odd.type);
        // An unreadable date gives the current time, checked to within a minute, and an unknown
        // type gives ListType.NULL.
        assertTrue(Math.abs(System.currentTimeMillis() - odd.date) < 60000);
    }

    @Test
    public void nullBodyKeepsOnlyTheStatus() {
        // Without a body, the list still carries the status and the default ARCHIVES type, with no
        // items.
        ItemList list = JIConverter.convertSelector(null, request(), 404);
        assertEquals(404, (int) list.info.position);
        assertTrue(list.items.isEmpty());
        assertEquals(ListType.ARCHIVES, list.info.type);
    }

    @Test
    public void leavesMapTheirOwnIdByListKind() {
        JsonEntry.Stem stem = new JsonEntry.Stem(1, "n", null, "archives", 1, 1);
        ArrayList<JsonEntry.Leaf> leaves = new ArrayList<>(List.of(leaf(9, "tag_archives")));
        Item archive = JIConverter.convertArchives(new JsonEntry.Archives(stem, leaves), request(), 200).items.get(0);
        // In an archive list, the leaf id is the story id and the leaf's own type string sets the
        // item type. Sites, tags and authors lists instead put the same id into siteId, tagId or
        // authorId.
        assertEquals(List.of(9, 5, 6, 7, ListType.TAG_ARCHIVES), List.of(archive.itemId, archive.siteId, archive.tagId, archive.authorId, archive.type));
        assertEquals(List.of("div.x", "uid", "http://b.example/1"), List.of(archive.cssText, archive.userId, archive.url));
        assertEquals(9, (int) JIConverter.convertSites(new JsonEntry.Sites(stem, leaves), request(), 200).items.get(0).siteId);
        assertEquals(9, (int) JIConverter.convertTags(new JsonEntry.Tags(stem, leaves), request(), 200).items.get(0).tagId);
        assertEquals(9, (int) JIConverter.convertAuthors(new JsonEntry.Authors(stem, leaves), request(), 200).items.get(0).authorId);

        JsonEntry.Leaf empty = new JsonEntry.Leaf(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        Item blank = JIConverter.convertArchives(new JsonEntry.Archives(stem, new ArrayList<>(List.of(empty))), request(), 200).items.get(0);
        // A leaf with every field null converts without error to zeros and empty strings.
        assertEquals(List.of(0, "", ListType.ARCHIVES, 0L, "", ""), List.of(blank.itemId, blank.title, blank.type, blank.date, blank.url, blank.cssText));
    }
}
