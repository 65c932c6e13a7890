/*
 * Lists the kinds of list, each tied to a string key used in parcels and web JSON; NULL has an
 * empty key and stands for an unknown kind.
 */
package net.r401.ss2ch.viewer.data.model;

import android.content.Context;

import net.r401.android.common.Util;

public enum ListType {
    ARCHIVE("archive"),
    C_100("c_100"),
    C_TOP("c_top"),
    ARCHIVES("archives"),
    AUTHORS("authors"),
    AUTHOR_ARCHIVES("author_archives"),
    SITES("sites"),
    SITE_ARCHIVES("site_archives"),
    TAGS("tags"),
    TAG_ARCHIVES("tag_archives"),
    TAG("tag"),
    SITE("site"),
    AUTHOR("author"),
    SELECTOR("selector"),
    MARK("mark"),
    RECENT("recent"),
    NULL("");

    private final String key;

    ListType(String key) {
        this.key = key;
    }

    /**
     * Scans the constants in a linear search by key. For example, fromKey("tag") returns TAG,
     * while an unknown or null key returns NULL.
     */
    public static ListType fromKey(String key) {
        for (ListType v : ListType.values()) {
            if (v.getKey().equals(key)) return v;
        }
        return NULL;
    }

    public String getKey() {
        return key;
    }

    public String getLocalizedLabel(Context context) {
        if (this == NULL) return "";
        return Util.getLocalizedString(key, context);
    }
}
