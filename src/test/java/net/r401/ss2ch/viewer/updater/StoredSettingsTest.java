/*
 * Checks UserConfig's defaults and number parsing, AppUpdater's migration of version-one settings,
 * and BackupV3's export and import of marked items. migrate builds an old-format database and
 * preference set, then runs the updater. migrated reads back the three new preferences, where -1
 * or empty text means the key is absent. The backup test writes a file, wipes the state and
 * restores from the file.
 */
package net.r401.ss2ch.viewer.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.r401.ss2ch.viewer.AppTestBase;
import net.r401.ss2ch.viewer.UserConfig;
import net.r401.ss2ch.viewer.UserConfigParam;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.mark.BackupV3;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * UserConfig, AppUpdater's mappings and BackupV3's round trip.
 */
public class StoredSettingsTest extends AppTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void userConfigReadsXmlDefaultsAndListValuesAsNumbers() {
        UserConfig config = new UserConfig(context);
        // The value from the preference XML, "7", wins over the fallback passed in.
        assertEquals("7", config.getString(UserConfigParam.SP_DELETE_CACHE, "x"));
        // getIntFromString parses the stored list value "30" into a number.
        assertEquals(30, (int) config.getIntFromString(UserConfigParam.SP_DELETE_HISTORY, 0));
        assertEquals(5, (int) config.getIntFromString(UserConfigParam.SP1_VIEW_MODE, 5));
        // A value written with putString is read back parsed as an int.
        config.putString(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL, "3");
        assertEquals(3, (int) config.getIntFromString(UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL, 1));
    }

    private void migrate(String start, String javascript, String scale) throws Exception {
        File db = context.getDatabasePath("history.db");
        db.getParentFile().mkdirs();
        // An empty urlcache table at schema version 6 is enough for the updater to treat
        // history.db as an old database.
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
        v1.execSQL("CREATE TABLE IF NOT EXISTS urlcache(action, id, site_id, tag_id, title, site_name, tag_name, url, ts, mark,"
                + " history, save_line, last_url)");
        v1.setVersion(6);
        v1.close();
        // The static instance of DatabaseHelperV1 is cleared by reflection, so the updater opens
        // the file just made instead of one kept from an earlier call.
        java.lang.reflect.Field instance = DatabaseHelperV1.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // clear() runs first, so keys from an earlier migrate call cannot carry over into this
        // one.
        SharedPreferences.Editor edit = prefs().edit().clear();
        if (start != null) edit.putString("default_index", start);
        if (javascript != null) edit.putString("javascript", javascript);
        if (scale != null) edit.putString("web_scale", scale);
        edit.commit();
        new AppUpdater(context).runUpdate();
    }

    private List<Object> migrated() {
        return List.of(prefs().getString("index_start_base", ""), prefs().getInt("view_mode", -1), prefs().getInt("view_scale", -1));
    }

    @Test
    public void updaterMapsTheOldSettings() throws Exception {
        migrate("c_100", "0", "40");
        // Start "c_100" maps to "4", javascript "0" to view mode 1, and scale 40 to 70.
        assertEquals(List.of("4", 1, 70), migrated());
        migrate("HISTORY", "x", "180");
        // "HISTORY" maps to "6", any other javascript value to 2, and scale 180 to 170.
        assertEquals(List.of("6", 2, 170), migrated());
        migrate(null, null, null);
        // With none of the old keys set, the results are "0", 1 and 100, and the recorded
        // db_version is 1.
        assertEquals(List.of("0", 1, 100), migrated());
        assertEquals(1, prefs().getInt("db_version", 0));
    }

    @Test
    public void updaterWithoutAVersionOneDatabaseOnlyRecordsIt() {
        new AppUpdater(context).runUpdate();
        // Without the old database, the updater records version 2 and writes no migrated settings.
        assertEquals(2, prefs().getInt("db_version", 0));
        assertFalse(prefs().contains("index_start_base"));
    }

    @Test
    public void backupRoundTripsEveryMarkedItem() throws Exception {
        Item item = new Item(ListType.ARCHIVE);
        item.itemId = 42;
        item.title = "しおり";
        item.tagName = "タグ";
        item.siteId = 3;
        item.mark = 1;
        item.read = true;
        item.line = 700;
        DatabaseHelper.getInstance(context).saveItem(item, true);
        File file = new File(context.getFilesDir(), "backup.json");
        assertTrue(new BackupV3(context, file.getPath()).exportToFile());
        // The helper is closed and the state reset before history2.db is deleted, so the import
        // must rebuild the row from the file alone. assertTrue also shows that the database file
        // existed.
        DatabaseHelper.getInstance(context).close();
        freshState();
        assertTrue(context.deleteDatabase("history2.db"));

        assertTrue(new BackupV3(context, file.getPath()).importFromFile());
        Item restored = DatabaseHelper.getInstance(context).loadItem(item, false);
        // Every saved field, including the read flag and the line, survives the round trip.
        assertEquals(List.of(42, "しおり", "タグ", 3, 1, true, 700),
                List.of(restored.itemId, restored.title, restored.tagName, restored.siteId, restored.mark, restored.read, restored.line));

        // A JSON file of another shape makes importFromFile return false, and so does a file that
        // does not exist.
        Files.writeString(file.toPath(), "{\"mark\":[{\"id\":1}]}");
        assertFalse(new BackupV3(context, file.getPath()).importFromFile());
        assertFalse(new BackupV3(context, new File(context.getFilesDir(), "none.json").getPath()).importFromFile());
    }
}
