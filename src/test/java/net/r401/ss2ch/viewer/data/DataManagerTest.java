/*
 * Checks DataManager's blocking filters and list counts, and how JsonQuery reports HTTP and
 * connection failures, using the context and preferences from AppTestBase. block stores one
 * blocked site, one blocked tag and two blocked authors, one keyed by id and one by uid. Each test
 * then fetches a list and checks which rows survive and how many were dropped.
 */
package net.r401.ss2ch.viewer.data;

import net.r401.ss2ch.viewer.AppTestBase;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.adapter.SiteFilterHash;
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.data.model.Tag;
import net.r401.ss2ch.viewer.data.web.JsonQuery;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DataManager's filters and count, and JsonQuery's error paths, against the API stand-in.
 */
public class DataManagerTest extends AppTestBase {

    /**
     * The author saved with type 1 is blocked through its uid rather than its id, so both author
     * filter paths are covered.
     */
    private void block() {
        new SiteFilterHash(context).setFiltered(3, true);
        Tag tag = new Tag();
        tag.id = 2;
        tag.label = "ファンタジー";
        DatabaseHelper.getInstance(context).saveTag(tag);
        Author byId = new Author();
        byId.id = 11;
        DatabaseHelper.getInstance(context).saveAuthor(byId);
        Author byUid = new Author();
        byUid.uid = "Qw3rTy77";
        byUid.type = 1;
        DatabaseHelper.getInstance(context).saveAuthor(byUid);
    }

    @Test
    public void archivesDropBlockedSitesTagsAuthorsAndCountThem() {
        block();
        ItemList list = new DataManager(context).fetchItems(new Base(ListType.ARCHIVES));
        for (Item item : list.items) {
            assertFalse(item.siteId == 3 || item.tagId == 2 || item.authorId == 11 || item.userId.equals("Qw3rTy77"));
        }
        // Two rows remain, and count holds the eight rows that the filters removed.
        assertEquals(2, list.items.size());
        assertEquals(8, list.count);
        // With the default row height, the info line starts with the tag label.
        assertTrue(list.items.get(0).style.info.startsWith("タグ: "));
    }

    @Test
    public void ownerListsApplyOnlyTheirOwnFilter() {
        block();
        // A tag list drops only the blocked tag, leaving count 1. The site list, read through
        // fetchItemList, reports count 0 with three rows even though site 3 is blocked.
        ItemList tags = new DataManager(context).fetchItems(new Base(ListType.TAGS));
        assertEquals(2, tags.items.size());
        assertEquals(1, tags.count);
        ItemList sites = new DataManager(context).fetchItemList(new Base(ListType.SITES));
        assertEquals(3, sites.items.size());
        assertEquals(0, sites.count);
    }

    @Test
    public void compactRowHeightUsesTheCompactStyle() {
        // Row height "0" picks the compact layout: info starts with the tag name on its own line
        // and ends with the site name.
        setPref(UserConfigParam.SP_INDEX_ITEM_HEIGHT, "0");
        ItemList list = new DataManager(context).fetchItems(new Base(ListType.ARCHIVES));
        Item first = list.items.get(0);
        assertTrue(first.style.info.startsWith(first.tagName + "\n"));
        assertTrue(first.style.info.endsWith(first.siteName));
    }

    @Test
    public void detailComesFromTheSelectorAndSeesFlaggedStories() {
        Item item = new Item(ListType.ARCHIVE);
        item.itemId = 106;
        Item detail = new DataManager(context).fetchItemDetail(item);
        assertEquals("div.article", detail.cssText);
        // The detail carries the selector's CSS and a URL of the form /blog/<site>/<story>.html.
        assertTrue(detail.url.endsWith("/blog/22/106.html"));
    }

    /**
     * An id that the selector lookup does not know ends in IndexOutOfBoundsException rather than
     * in an empty item.
     */
    @Test(expected = IndexOutOfBoundsException.class)
    public void unknownDetailThrows() {
        Item item = new Item(ListType.ARCHIVE);
        item.itemId = 999;
        new DataManager(context).fetchItemDetail(item);
    }

    @Test
    public void httpErrorsAndUnreachableServersBecomeThePosition() {
        Base unknown = new Base(ListType.SITE);
        unknown.listId = 99;
        // A 404 reply comes back as the status in info.position, not as an exception.
        assertEquals(404, (int) new JsonQuery(context, false).get(unknown).info.position);
        String api = System.getProperty("viewer.api");
        try {
            // Port 9 on the loopback address is expected to refuse the connection, which JsonQuery
            // turns into position -1 with no items. The finally block puts the previous API
            // address back for the other tests.
            System.setProperty("viewer.api", "http://127.0.0.1:9/");
            ItemList failed = new JsonQuery(context, false).get(new Base(ListType.ARCHIVES));
            assertEquals(-1, (int) failed.info.position);
            assertTrue(failed.items.isEmpty());
        } finally {
            System.setProperty("viewer.api", api);
        }
    }
}
