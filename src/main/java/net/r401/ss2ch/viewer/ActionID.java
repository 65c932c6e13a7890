/*
 * Gives each screen or list action an integer code, and maps list types to the action that opens
 * them. fromListType turns a ListType into one of these constants and falls back to NULL for types
 * it does not handle. getCode exposes the number that each constant carries.
 */
package net.r401.ss2ch.viewer;

import net.r401.android.common.Logger;
import net.r401.ss2ch.viewer.data.model.ListType;

public enum ActionID {
    // common
    CONTEXT_MENU_OPEN(1001),
    OVERWRAP_FRAGMENT_CLOSE(1002),
    PAGE_MENU_OPEN(1003),
    SORT_MENU_OPEN(1004),
    ITEM_MARK_SAVE(1050),
    VIEW_ARTICLE(1100),
    // index : list
    INDEX_ARCHIVES(1200),
    INDEX_C_100(1201),
    INDEX_C_TOP(1202),
    INDEX_AUTHORS(1203),
    INDEX_AUTHOR_ARCHIVES(1204),
    INDEX_SITES(1205),
    INDEX_SITE_ARCHIVES(1206),
    INDEX_TAGS(1207),
    INDEX_TAG_ARCHIVES(1208),
    INDEX_AUTHOR(1209),
    INDEX_SITE(1210),
    INDEX_TAG(1211),
    INDEX_MARK(1200),
    INDEX_RECENT(1201),

    NULL(1999);

    /**
     * Set once by the constructor from the number given in each constant's declaration, for
     * example 1100 for VIEW_ARTICLE.
     */
    private final int code;

    ActionID(int id) {
        code = id;
    }

    public int getCode() {
        return code;
    }

    /**
     * ARCHIVE maps to VIEW_ARTICLE, and each other handled type maps to its INDEX_ constant. Any
     * other type, such as one without an INDEX_ counterpart, is logged and yields NULL (code
     * 1999). A null type throws NullPointerException at the switch.
     */
    public static ActionID fromListType(ListType type) {
        switch (type) {
            case ARCHIVE:
                return VIEW_ARTICLE;
            case ARCHIVES:
                return INDEX_ARCHIVES;
            case C_100:
                return INDEX_C_100;
            case C_TOP:
                return INDEX_C_TOP;
            case AUTHORS:
                return INDEX_AUTHORS;
            case AUTHOR_ARCHIVES:
                return INDEX_AUTHOR_ARCHIVES;
            case SITES:
                return INDEX_SITES;
            case SITE_ARCHIVES:
                return INDEX_SITE_ARCHIVES;
            case TAGS:
                return INDEX_TAGS;
            case TAG_ARCHIVES:
                return INDEX_TAG_ARCHIVES;
            case AUTHOR:
                return INDEX_AUTHOR;
            case SITE:
                return INDEX_SITE;
            case TAG:
                return INDEX_TAG;
            default:
        }
        Logger.info("ActionID", "illeagal type call : " + type.getKey());
        return ActionID.NULL;
    }
}
