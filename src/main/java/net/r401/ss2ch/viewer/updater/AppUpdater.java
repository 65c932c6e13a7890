/*
 * Carries data from the first-generation app into the current one. When the old history.db exists,
 * runUpdate first copies its entries through DBMarkConverter, then translates old preference
 * values into the new preference keys, and finally records db_version as 1. Without the old file
 * it only records 2.
 */
package net.r401.ss2ch.viewer.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.r401.ss2ch.viewer.UserConfigParam;

public class AppUpdater {

    private SharedPreferences prefs;
    private Context context;

    public AppUpdater(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Maps the old start-screen key to the new index string; the old default "archives", null and
     * any unlisted key all give "0".
     */
    private String mapIndexStart(String key) {
        if (key == null) { return "0"; }
        switch(key) {
            case "tags": return "1";
            case "sites": return "2";
            case "c_top": return "3";
            case "c_100": return "4";
            case "MARK": return "5";
            case "HISTORY": return "6";
            default: return "0";
        }
    }

    /**
     * The old default "0" gives 1 and "1" gives 0, so the two values swap; anything else,
     * including null, gives 2.
     */
    private int mapViewMode(String key) {
        if (key == null) { return 2; }
        switch (key) {
            case "0": return  1;
            case "1": return  0;
            default: return 2;
        }
    }

    /**
     * Snaps old scale percentages to the new set: "40" and "60" become 70, "180" becomes 170, and
     * the old default "0" or any unlisted value becomes 100.
     */
    private int mapViewScale(String key) {
        if (key == null) { return 100; }
        switch (key) {
            case "40": return 70;
            case "60": return 70;
            case "80": return 80;
            case "90": return 90;
            case "120": return 120;
            case "140": return 140;
            case "160": return 160;
            case "180": return 170;
            default: return 100;
        }
    }

    private void migrateSettings() {
        String astart = prefs.getString("default_index", "archives");
        prefs.edit().putString(UserConfigParam.SP_INDEX_START_BASE.key, mapIndexStart(astart)).apply();
        // The font size is copied as the same string, with no mapping.
        String fontSize = prefs.getString("font_size_index", "14");
        prefs.edit().putString(UserConfigParam.SP_INDEX_FONT_SIZE.key, fontSize).apply();
        String jsEnabled = prefs.getString("javascript", "0");
        prefs.edit().putInt(UserConfigParam.SP1_VIEW_MODE.key, mapViewMode(jsEnabled)).apply();
        String webScale = prefs.getString("web_scale", "0");
        prefs.edit().putInt(UserConfigParam.SP1_VIEW_SCALE.key, mapViewScale(webScale)).apply();
    }

    public void runUpdate() {
        int version = 2;
        // version = 1 : v1 のDBが存在し、DB/設定を引き継いだ
        // version = 2 : v1 のDBが存在しない
        if (FileBackup.hasDatabase(context)) {
            version = 1;

            DBMarkConverter converter = new DBMarkConverter(context);
            converter.convert();

            migrateSettings();
        }

        prefs.edit().putInt("db_version", version).apply();
    }
}
