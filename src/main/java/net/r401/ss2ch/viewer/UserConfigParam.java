/*
 * Lists the preference keys that UserConfig reads and writes. Each constant carries the
 * SharedPreferences key string. SP1_INIT_VERSION holds the version code that MainBaseActivity
 * compares against the installed one.
 */
package net.r401.ss2ch.viewer;

public enum UserConfigParam {
    // config 設定一覧
    SP1_INIT_VERSION("init_version2"),
    SP1_BEFORE_VERSION("before_version"),
    SP1_DB_VERSION("db_version"),

    SP_INDEX_START_BASE("index_start_base"),

    SP_INDEX_FONT_SIZE("index_font_size"),
    SP_INDEX_ITEM_HEIGHT("index_item_height"),
    SP_USE_VOLUME_BUTTON("volume_button_scroll"),
    SP_VOLUME_BUTTON_SCROLL_LEVEL("volume_button_scroll_level"),
    SP_TITLE_CHECK("title_check"),
    SP_ROTATE_DISPLAY("rotate_display"),
    SP_THEME_INDEX("sp_theme_index"),
    SP_DELETE_HISTORY("delete_history"),

    SP1_VIEW_MODE("view_mode"),
    SP1_VIEW_SCALE("view_scale"),
    SP1_FONT_NAME("font_name"),
    SP1_FONT_SIZE("font_size"),
    SP1_LINE_HEIGHT("line_height"),
    SP1_COLOR_SET("color_set"),
    SP1_MARGIN("margin"),
    SP_DELETE_CACHE("delete_cache");

    /**
     * The string used by SharedPreferences. Renaming it leaves any value saved under the old key
     * unread.
     */
    public final String key;

    UserConfigParam(String key) {
        this.key = key;
    }
}
