/*
 * Checks the jobs reached from a row's context menu and from the settings screen: copy and share,
 * blocking by author, site or tag, the filter lists, cache and history cleanup, backing up marks,
 * outside links, and the upgrade from an old database and preference set. Settings open as a
 * ConfigFragment in the container. Its sub-screens take the container in turn, so each back press
 * steps out one screen. Results are read through DatabaseHelper, the shared preferences, the
 * latest dialog and the intents the activity started.
 */
package net.r401.ss2ch.viewer;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.ss2ch.viewer.data.DatabaseHelper;
import net.r401.ss2ch.viewer.data.model.Item;
import net.r401.ss2ch.viewer.data.model.ListType;
import net.r401.ss2ch.viewer.fragment.config.ConfigFragment;
import net.r401.ss2ch.viewer.fragment.config.MessageFragment;
import net.r401.ss2ch.viewer.updater.DatabaseHelperV1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu, block, settings and upgrade jobs.
 */
public class SettingsJobsTest extends AppTestBase {

    private ConfigFragment openSettings() {
        // The menu item puts ConfigFragment in the container; idle commits that transaction before
        // the lookup and cast.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return (ConfigFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void tapPreference(ConfigFragment config, String key) {
        Preference preference = config.findPreference(key);
        // performClick runs the preference's handler; idle lets any screen or dialog it opens
        // appear.
        preference.performClick();
        idle();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ListView screenList() {
        ListView list = screen().requireView().findViewById(R.id.list);
        // The filter screens set their adapter only after loading, so this waits for it before
        // returning.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private void block(int row, int menuRow) {
        // Long press opens the row menu, block opens its submenu, and menuRow picks what to block;
        // the list then reloads without the blocked rows.
        longPressRow(row);
        click(R.id.context_menu_block);
        click(menuRow);
        waitForList();
    }

    private String filtered() {
        // The list_filterd text reports how many rows the filters hid, ending with the count.
        return ((TextView) index().requireView().findViewById(R.id.list_filterd)).getText().toString();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so successive calls return later starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void contextMenuCopiesAndShares() {
        start();
        Item item = rows().get(0);
        longPressRow(0);
        // The menu heading is the row title; copying the URL puts it on the clipboard, shows a
        // snackbar and closes the menu.
        assertEquals(item.title, ((TextView) activity.findViewById(R.id.context_menu_title)).getText().toString());
        click(R.id.context_menu_copy_url);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(item.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.clipboard_copied), snackbar.getText().toString());
        assertEquals(null, activity.findViewById(R.id.context_menu_title));

        longPressRow(0);
        click(R.id.context_menu_share_title_url);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, " | ", then the URL.
        assertEquals(item.title + " | " + item.url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void blockedRowsVanishAndTheFilteredCountShows() {
        start();
        block(0, R.id.context_menu_block_by_author_trip);
        // Blocking row 0's trip hides its 3 stories: 10 rows drop to 7 and the filtered count ends
        // in ": 3".
        assertEquals(7, rows().size());
        assertTrue(filtered().endsWith(": 3"));
        for (Item item : rows()) assertFalse(item.authorName.equals("◆Tanuki01"));

        activity.onBackPressed();
        block(0, R.id.context_menu_block_by_site);
        for (Item item : rows()) assertFalse(item.siteName.equals("あやめ文庫"));
    }

    @Test
    public void settingsShowEveryEntryAndChangesApply() {
        // The ring stream is muted and notification policy access granted before start; starting
        // must leave the ring stream muted.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = context.getSystemService(AudioManager.class);
        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
        start();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        ConfigFragment config = openSettings();
        for (UserConfigParam key : new UserConfigParam[]{UserConfigParam.SP_ROTATE_DISPLAY, UserConfigParam.SP_THEME_INDEX,
                UserConfigParam.SP_INDEX_START_BASE, UserConfigParam.SP_INDEX_FONT_SIZE, UserConfigParam.SP_INDEX_ITEM_HEIGHT,
                UserConfigParam.SP_TITLE_CHECK, UserConfigParam.SP_USE_VOLUME_BUTTON, UserConfigParam.SP_VOLUME_BUTTON_SCROLL_LEVEL,
                UserConfigParam.SP_DELETE_HISTORY, UserConfigParam.SP_DELETE_CACHE}) {
            ListPreference preference = config.findPreference(key.key);
            // Every list preference must show its current entry as its summary; the key is the
            // failure message.
            assertEquals(key.key, preference.getEntry().toString(), preference.getSummary().toString());
        }
        ListPreference rotate = config.findPreference(UserConfigParam.SP_ROTATE_DISPLAY.key);
        // Rotation "1" locks portrait and font size "18" reads as the large entry; both take
        // effect once back returns to the list, with text size turned back into sp by dividing by
        // scaledDensity.
        rotate.setValue("1");
        ListPreference fontSize = config.findPreference(UserConfigParam.SP_INDEX_FONT_SIZE.key);
        fontSize.setValue("18");
        assertEquals("大", fontSize.getSummary().toString());
        activity.onBackPressed();
        waitForList();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        TextView title = rowView(0).findViewById(R.id.item_title);
        assertEquals(18f, title.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity, 0.01);

        config = openSettings();
        ((ListPreference) config.findPreference(UserConfigParam.SP_THEME_INDEX.key)).setValue("1");
        activity.onBackPressed();
        idle();
        assertTrue(activity.isDestroyed());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void uncheckedSiteIsHiddenFromLists() {
        start();
        ConfigFragment config = openSettings();
        tapPreference(config, "btn_site_filter");
        ListView sites = screenList();
        // Three sites are listed, all checked; unchecking the first and backing out twice, from
        // the sub-screen and then settings, hides its 3 rows and leaves 7.
        assertEquals(3, sites.getAdapter().getCount());
        CheckBox check = sites.getAdapter().getView(0, null, sites).findViewById(R.id.item_site_filter_check);
        assertTrue(check.isChecked());
        check.performClick();
        activity.onBackPressed();
        activity.onBackPressed();
        waitForList();
        assertEquals(7, rows().size());
        for (Item item : rows()) assertFalse(item.siteName.equals("SS速報ブログ"));
    }

    @Test
    public void authorFilterListsBothBlocksAndRemovesOne() {
        start();
        // Blocking by ID and then by trip gives two author entries, listed trip first; remove on
        // the first drops it from the adapter and from the database.
        block(0, R.id.context_menu_block_by_author_id);
        activity.onBackPressed();
        block(0, R.id.context_menu_block_by_author_trip);
        activity.onBackPressed();
        ConfigFragment config = openSettings();
        tapPreference(config, "btn_author_filter");
        ListView authors = screenList();
        assertEquals(2, authors.getAdapter().getCount());
        String first = ((TextView) authors.getAdapter().getView(0, null, authors).findViewById(R.id.item_name)).getText().toString();
        String second = ((TextView) authors.getAdapter().getView(1, null, authors).findViewById(R.id.item_name)).getText().toString();
        assertEquals(List.of("トリップ: 名無し", "ID: aBc12XyZ"), List.of(first, second));
        ((Button) authors.getAdapter().getView(0, null, authors).findViewById(R.id.button_author_filter_remove)).performClick();
        assertEquals(1, authors.getAdapter().getCount());
        assertEquals(1, DatabaseHelper.getInstance(context).getAuthors().size());
    }

    @Test
    public void tagFilterListsTheTagAndRemovesIt() {
        start();
        // Blocking by tag adds one tag, and removing it empties both the list and the table.
        block(0, R.id.context_menu_block_by_tag);
        activity.onBackPressed();
        ConfigFragment config = openSettings();
        tapPreference(config, "btn_tag_filter");
        ListView tags = screenList();
        assertEquals("ホラー", ((TextView) tags.getAdapter().getView(0, null, tags).findViewById(R.id.item_name)).getText().toString());
        ((Button) tags.getAdapter().getView(0, null, tags).findViewById(R.id.button_tag_filter_remove)).performClick();
        assertEquals(0, tags.getAdapter().getCount());
        assertTrue(DatabaseHelper.getInstance(context).getTags().isEmpty());
    }

    @Test
    public void deleteCacheShowsTheCountAndExitRemovesOldHistory() throws Exception {
        // In mode 2 opening a story caches one file, and the test waits until the cache counts
        // exactly one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("view_mode", 2).commit();
        start();
        tapRow(0);
        waitUntil(() -> new Cache(context, "").getFileCount() == 1);
        activity.onBackPressed();
        ConfigFragment config = openSettings();
        Preference button = config.findPreference("delete_cache_button");
        // The delete-cache title ends with the file count in brackets: 1 before the tap, 0 after.
        assertTrue(button.getTitle().toString().endsWith("(1)"));
        tapPreference(config, "delete_cache_button");
        assertTrue(button.getTitle().toString().endsWith("(0)"));
        activity.onBackPressed();

        // A read item last updated 40 days back, 40 × 24 × 3600 × 1000 ms; exiting the app must
        // delete it, so findItemJid then returns 0.
        Item old = new Item(ListType.ARCHIVE);
        old.itemId = 5;
        old.title = "old";
        old.read = true;
        old.updatedAt = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        DatabaseHelper.getInstance(context).saveItem(old, true);
        activity.onBackPressed();
        // The first back only warns; the second finishes, which triggers the history cleanup
        // checked below.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, DatabaseHelper.getInstance(context).findItemJid(old));
    }

    @Test
    public void marksBackUpToDownloadsAndRestore() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The backup goes to the public Downloads folder, which must exist first.
        downloads.mkdirs();
        start();
        Item item = rows().get(0);
        rowView(0).findViewById(R.id.item_mark).performClick();
        ConfigFragment config = openSettings();
        tapPreference(config, "mark_export_button");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File backup = new File(downloads, context.getString(R.string.backup_file));
        assertTrue(Files.readString(backup.toPath()).contains(item.title));

        item.mark = 0;
        // The mark is cleared before importing, so reading mark 1 afterwards proves it came from
        // the file.
        DatabaseHelper.getInstance(context).saveMark(item);
        tapPreference(config, "mark_import_button");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, (int) DatabaseHelper.getInstance(context).loadItem(item, false).mark);
    }

    @Test
    public void supportMailAndSiteOpenOtherApps() {
        start();
        ConfigFragment config = openSettings();
        tapPreference(config, "btn_support_mail");
        // The mail intent is read from the application's shadow rather than the activity's, and
        // carries ACTION_SENDTO with a bare mailto URI.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getData().toString());
        // The site entry opens ACTION_VIEW on the app's web page.
        tapPreference(config, "btn_goto_site");
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://viewer.example/android", site.getData().toString());
    }

    @Test
    public void upgradeFromVersionOneMovesMarksAndSettings() throws Exception {
        Field v1 = DatabaseHelperV1.class.getDeclaredField("instance");
        v1.setAccessible(true);
        // DatabaseHelperV1 keeps a static instance; clearing it makes the upgrade open the
        // database file written below.
        v1.set(null, null);
        File file = context.getDatabasePath("history.db");
        file.getParentFile().mkdirs();
        // Builds an old-format history.db: one marked, read row in urlcache, with the schema
        // version set to 6.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE urlcache(action INTEGER, id INTEGER, site_id INTEGER, tag_id INTEGER, title TEXT, site_name TEXT,"
                + " tag_name TEXT, url TEXT, ts INTEGER, mark INTEGER, history INTEGER, save_line INTEGER, last_url TEXT)");
        ContentValues row = new ContentValues();
        row.put("action", 30);
        row.put("id", 7);
        row.put("title", "昔のお気に入り");
        row.put("site_name", "旧ブログ");
        row.put("tag_name", "");
        row.put("ts", System.currentTimeMillis());
        row.put("mark", 1);
        row.put("history", 1);
        db.insert("urlcache", null, row);
        db.setVersion(6);
        db.close();
        // Old-format preferences that launch must convert: an init_version2 of 1, a MARK start
        // list, and the javascript and web_scale values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("init_version2", 1)
                .putString("default_index", "MARK").putString("javascript", "1").putString("web_scale", "60").commit();

        launch(null);
        // After launch initState is 1 and the message overlays; view_mode is written as 0 and
        // view_scale as 70, from a web_scale of 60.
        assertEquals(1, activity.initState);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overlay) instanceof MessageFragment);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("view_mode", -1));
        assertEquals(70, PreferenceManager.getDefaultSharedPreferences(context).getInt("view_scale", -1));
        // After OK the start list is the marks list, showing only the row moved from the old
        // table.
        click(R.id.ok);
        waitForList();
        assertEquals(List.of("昔のお気に入り"), titles());
    }
}
