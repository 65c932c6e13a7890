/*
 * Exercises DatabaseHelper's storage of items, read state, history, expiry, authors and tags
 * through its shared instance. story makes an item whose hash is "h" plus its id. read marks an
 * item read with a chosen access time and saves it, so tests control both the hash match and the
 * history order. Each test builds rows with these helpers, then reads them back through loadItem,
 * findItemJid, queryHistory and similar lookups.
 */
package net.r401.ss2ch.viewer.data;

import net.r401.ss2ch.viewer.AppTestBase;
import net.r401.ss2ch.viewer.data.model.Author;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ItemList;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.data.model.Tag;

import org.junit.Test;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTestBase {

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance(context);
    }

    /**
     * The hash "h" + id lets a later item with a different id match this one by hash alone.
     */
    private Item story(int id, String title) {
        Item item = new Item(ListType.ARCHIVE);
        item.itemId = id;
        item.title = title;
        item.hash = "h" + id;
        return item;
    }

    private void read(Item item, long accessDate) {
        item.read = true;
        // updatedAt holds the access time, which history sorts on and expiry compares against.
        item.updatedAt = accessDate;
        db().saveItem(item, true);
    }

    @Test
    public void savedItemsAreFoundByTheirSixKeyFields() {
        Item item = story(7, "A");
        item.line = 420;
        item.mark = 1;
        db().saveItem(item, true);
        Item loaded = db().loadItem(item, false);
        // List.of compares the four fields in one assert; line and mark come back along with id
        // and title.
        assertEquals(List.of(7, "A", 420, 1), List.of(loaded.itemId, loaded.title, loaded.line, loaded.mark));

        Item searched = story(7, "A");
        // A different filter makes it a different row, so the lookup finds nothing: findItemJid
        // gives 0 and loadItem gives an item with id 0.
        searched.filter = "word";
        assertEquals(0, db().findItemJid(searched));
        assertEquals(0, (int) db().loadItem(searched, false).itemId);

        item.title = "changed";
        // Saving with false keeps the stored title, so this call does not overwrite the existing
        // row.
        db().saveItem(item, false);
        assertEquals("A", db().loadItem(item, false).title);
    }

    @Test
    public void markSavesTheSearchInTheTitleAndCountsAsExisting() {
        Item item = story(8, "B");
        item.filter = "猫";
        assertFalse(db().existsItem(item));
        item.mark = 1;
        db().saveMark(item);
        // A mark saved while a search filter is set gets the search appended to the title as "
        // [検索:猫]".
        assertEquals("B [検索:猫]", db().loadItem(item, false).title);
        assertTrue(db().existsItem(item));
        item.mark = 0;
        db().saveMark(item);
        // Clearing the mark makes existsItem report the row as absent again.
        assertFalse(db().existsItem(item));
    }

    @Test
    public void readStateMatchesByHashOrTitle() {
        Item first = story(9, "same title");
        read(first, System.currentTimeMillis());
        Item byHash = story(99, "other");
        byHash.hash = "h9";
        Item byTitle = story(98, "same title");
        // An empty hash forces the match to go by title, so byTitle covers the second path.
        byTitle.hash = "";
        assertTrue(db().isRead(byHash));
        assertTrue(db().isRead(byTitle));
        assertFalse(db().isRead(story(97, "unread")));
        assertTrue(db().loadItem(byHash, true).read);
        // Only loadItem with true looks up read state by hash; with false, the row for id 99 is
        // not reported as read.
        assertFalse(db().loadItem(byHash, false).read);
    }

    @Test
    public void historyPagesBySixtyNewestFirstWithKeyword() {
        long now = System.currentTimeMillis();
        // Item i is read i seconds ago, so item 1 is the newest and item 61 the oldest, with odd
        // and even titles alternating.
        for (int i = 1; i <= 61; i++) read(story(i, (i % 2 == 0 ? "even " : "odd ") + i), now - i * 1000L);
        Base recent = new Base(ListType.RECENT);
        ItemList page1 = db().queryHistory(recent);
        // 61 rows at sixty per page give two pages, and the second holds only the oldest row, "odd
        // 1" being first on page one and "odd 61" alone on page two.
        assertEquals(2, (int) page1.info.pageCount);
        assertEquals("odd 1", page1.items.get(0).title);
        recent.page = 2;
        ItemList page2 = db().queryHistory(recent);
        assertEquals(1, page2.items.size());
        assertEquals("odd 61", page2.items.get(0).title);

        Base search = new Base(ListType.RECENT);
        search.filter = "even";
        ItemList evens = db().queryHistory(search);
        // The keyword keeps the thirty even titles, 2 to 60, which fit on one page.
        assertEquals(30, evens.items.size());
        assertEquals(1, (int) evens.info.pageCount);

        Base marks = new Base(ListType.MARK);
        // No row was marked, so the mark list is empty and reports zero pages rather than one.
        assertEquals(0, db().queryHistory(marks).items.size());
        assertEquals(0, (int) db().queryHistory(marks).info.pageCount);
    }

    @Test
    public void expiredReadRowsGoUnlessMarked() {
        long old = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
        Item gone = story(1, "old read");
        read(gone, old);
        Item marked = story(2, "old marked");
        marked.mark = 1;
        read(marked, old);
        Item fresh = story(3, "fresh");
        read(fresh, System.currentTimeMillis());
        // The rows read ten days ago are past the seven-day limit. The unmarked one is deleted,
        // the marked one stays but loses its read flag, and the fresh one is untouched.
        db().deleteExpired(7);
        assertEquals(0, db().findItemJid(gone));
        assertTrue(db().findItemJid(marked) > 0);
        assertFalse(db().loadItem(marked, false).read);
        assertTrue(db().loadItem(fresh, false).read);
    }

    @Test
    public void authorsAndTagsAreStoredOnceAndRemovedByJid() {
        Author byId = new Author();
        byId.id = 11;
        byId.name = "◆trip";
        Author byUid = new Author();
        byUid.uid = "uid1";
        byUid.type = 1;
        db().saveAuthor(byId);
        // Saving the same author twice leaves one row, so the total is two.
        db().saveAuthor(byId);
        db().saveAuthor(byUid);
        assertEquals(2, db().getAuthors().size());
        assertEquals(Set.of(11), db().getAuthorIds());
        // getAuthorIds holds the authors keyed by id, and getAuthorNames holds the uid of the
        // type-1 author.
        assertEquals(Set.of("uid1"), db().getAuthorNames());
        db().deleteAuthor(db().findAuthorJid(byId));
        assertEquals(Set.of(), db().getAuthorIds());

        Tag tag = new Tag();
        tag.id = 4;
        tag.label = "旧名";
        db().saveTag(tag);
        tag.label = "新名";
        // A second save of tag id 4 replaces the label instead of adding a row.
        db().saveTag(tag);
        List<Tag> tags = db().getTags();
        assertEquals(1, tags.size());
        assertEquals("新名", tags.get(0).label);
        db().deleteTag(tags.get(0).jid);
        assertTrue(db().getTagIds().isEmpty());
    }

    @Test
    public void lastUrlIsEmptyUntilSaved() {
        Item item = story(5, "E");
        // An item with no saved URL gives an empty string, not null.
        assertEquals("", db().getLastUrl(item));
        db().saveLineAndUrl(item, 300, "http://x.example/5");
        assertEquals("http://x.example/5", db().getLastUrl(item));
        assertEquals(300, (int) db().loadItem(item, false).line);
    }
}
