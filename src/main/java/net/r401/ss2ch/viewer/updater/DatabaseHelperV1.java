/*
 * Opens the old app's history.db through SQLiteOpenHelper and reads its urlcache table into ItemV1
 * objects. The database is opened when the single instance is built, and readItems maps each
 * cursor column by position to one field.
 */
package net.r401.ss2ch.viewer.updater;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.r401.android.common.Logger;

public class DatabaseHelperV1 extends SQLiteOpenHelper {
    protected static final String TAG = DatabaseHelperV1.class.getSimpleName();

    private static DatabaseHelperV1 instance;

    /**
     * Synchronized lazy creation keeps one instance, and so one open database handle, per process;
     * the context from the first call is the one kept.
     */
    public static synchronized DatabaseHelperV1 getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelperV1(context);
        }
        return instance;
    }

    private SQLiteDatabase database;
    private static final String[] COLUMNS = {
        "action",
        "id",
        "site_id",
        "tag_id",
        "title",
        "site_name",
        "tag_name",
        "url",
        "ts", // timestamp
        "mark",
        "history", // read or unread
        "save_line",
        "last_url",
    };

    private DatabaseHelperV1(Context context) {
        super(context, "history.db", null, 6);
        database = getReadableDatabase();
    }

    public ArrayList<ItemV1> readItems() {
        // The empty selection and order arguments select every row, with no defined order.
        Cursor c = database.query("urlcache", COLUMNS, "", new String[]{}, null, null, "", null);
        // moveToFirst returns false for an empty table, so the loop is skipped and an empty list
        // is returned.
        boolean more = c.moveToFirst();
        ArrayList<ItemV1> list = new ArrayList<>();
        while (more) {
            ItemV1 item = new ItemV1();
            // Column indexes follow the order of COLUMNS, so reordering that array means changing
            // each index here.
            item.action = c.getInt(0);
            item.id = c.getInt(1);
            item.siteId = c.getInt(2);
            item.tagId = c.getInt(3);
            item.title = c.getString(4);
            item.siteName = c.getString(5);
            item.tagName = c.getString(6);
            item.url = c.getString(7);
            item.timestamp = c.getLong(8);
            item.mark = c.getInt(9);
            item.history = c.getInt(10);
            item.saveLine = c.getInt(11);
            item.lastUrl = c.getString(12);
            list.add(item);
            more = c.moveToNext();
        }
        c.close();
        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "CreateDB v1");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
