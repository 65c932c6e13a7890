/*
 * Keeps the set of hidden site ids as strings, in memory and in the default shared preferences
 * under the key site_filter. The constructor copies the stored set. setFiltered changes the
 * in-memory set and writes all of it back, while addId and removeId change memory only until the
 * next save.
 */
package net.r401.ss2ch.viewer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/*
 * 非表示にするサイトのIDを保存するクラス
 */
public class SiteFilterHash {
    private final SharedPreferences prefs;
    private Set<String> filteredIds;

    public SiteFilterHash(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Copied because the set returned by getStringSet must not be changed in place.
        filteredIds = new HashSet<>(prefs.getStringSet("site_filter", new HashSet<>()));
    }

    private void saveFilters() {
        // いったん削除してから保存し直す
        Set<String> tmp = new HashSet<>(filteredIds);
        prefs.edit().remove("site_filter").apply();
        prefs.edit().putStringSet("site_filter", tmp).apply();
    }

    public boolean addId(int id) {
        return filteredIds.add(String.valueOf(id));
    }

    boolean containsId(int id) {
        return filteredIds.contains(String.valueOf(id));
    }

    public Set<String> getIds() {
        // Returns the live set, so callers see later edits and their own changes reach it.
        return filteredIds;
    }

    public boolean removeId(int id) {
        return filteredIds.remove(String.valueOf(id));
    }

    public void setFiltered(int id, boolean filtered) {
        if (filtered) {
            addId(id);
        } else {
            removeId(id);
        }

        saveFilters();
    }
}
