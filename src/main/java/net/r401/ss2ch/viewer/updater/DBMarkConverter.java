/*
 * Copies every row of the first-generation bookmark table into the current database. convert reads
 * all rows at once through DatabaseHelperV1, turns each into an Item with toItem, sets its list
 * type from the old action code, and saves it.
 */
package net.r401.ss2ch.viewer.updater;

import android.content.Context;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;

public class DBMarkConverter {
    protected static final String TAG = "DBMarkConverter";

    private Context context;

    public DBMarkConverter(Context context) {
        this.context = context;
    }

    /**
     * Several old codes collapse into one type: 1, 23 and 24 all give ARCHIVES. An unlisted code
     * gives null, and convert assigns that null to the item's type.
     */
    private ListType toListType(int mode) {
        switch (mode) {
            case 1: return ListType.ARCHIVES;
            case 2: return ListType.TAGS;
            case 3: return ListType.SITES;
            case 4: return ListType.C_100;
            case 5: return ListType.C_TOP;
            case 6: return ListType.MARK;
            case 7: return ListType.RECENT;
            case 23: return ListType.ARCHIVES;
            case 24: return ListType.ARCHIVES;
            case 21: return ListType.TAG_ARCHIVES;
            case 22: return ListType.SITE_ARCHIVES;
            case 30: return ListType.ARCHIVE;
            default: return null;
        }
    }

    /**
     * Copies only the fields v1 stored. Only a history value of exactly 1 counts as read; any
     * other value gives false.
     */
    private Item toItem(ItemV1 itemV1) {
        Item item = new Item();
        item.itemId = itemV1.id;
        item.title = itemV1.title;
        item.siteId = itemV1.siteId;
        item.siteName = itemV1.siteName;
        item.tagId = itemV1.tagId;
        item.tagName = itemV1.tagName;
        item.url = itemV1.url;
        item.updatedAt = itemV1.timestamp;
        item.mark = itemV1.mark;
        item.read = itemV1.history == 1;
        return item;
    }

    public void convert() {
        Logger.info(TAG, "v1tov2: 1");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Logger.info(TAG, "v1tov2: 2");
        DatabaseHelperV1 dbv1 = DatabaseHelperV1.getInstance(context);
        // readItems returns the whole list before the first save, so all old rows are held in
        // memory together.
        for (ItemV1 itemv1 : dbv1.readItems()) {
            Logger.info(TAG, "v1: " + itemv1.title);
            Item item = toItem(itemv1);
            // The type is set here rather than in toItem because it comes from the action code,
            // which toItem does not read.
            item.type = toListType(itemv1.action);
            // actions 23 and 24 keep their title as the search text
            if (itemv1.action == 23 || itemv1.action == 24) {
                item.filter = item.title;
            }
            db.saveItem(item, Boolean.TRUE);
        }
    }
}
