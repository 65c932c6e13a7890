/*
 * Typed wrapper over the app's default SharedPreferences, addressed by UserConfigParam keys. The
 * constructor applies the defaults from the settings XML only if they have never been applied.
 * initDefaults forces a re-read, which fills in keys that are still missing. Every write uses
 * apply(), so it is visible in memory at once and saved to disk in the background.
 */
package net.r401.ss2ch.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class UserConfig {
    private final SharedPreferences prefs;

    // コンストラクタ
    public UserConfig(Context context) {
        // Preferenceの初期設定(初回のみ反映される)
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.settings, false);
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public Float getFloat(UserConfigParam key, float v) {
        return prefs.getFloat(key.key, v);
    }

    public Integer getInt(UserConfigParam key, int v) {
        return prefs.getInt(key.key, v);
    }

    /**
     * Reads the value as a stored string. "2" gives 2, and a missing key gives v. A non-numeric
     * string throws NumberFormatException.
     */
    public Integer getIntFromString(UserConfigParam key, int v) {
        String strValue = prefs.getString(key.key, null);
        return strValue == null ? v : Integer.valueOf(strValue);
    }

    /**
     * Returns v when the key is missing; the null check also returns v if the lookup yields null.
     */
    public String getString(UserConfigParam key, String v) {
        String str = prefs.getString(key.key, v);
        if (str == null) {
            return v;
        }
        return str;
    }

    public void putFloat(UserConfigParam key, float v) {
        prefs.edit().putFloat(key.key, v).apply();
    }

    public void putInt(UserConfigParam key, int v) {
        prefs.edit().putInt(key.key, v).apply();
    }

    public void putString(UserConfigParam key, String v) {
        prefs.edit().putString(key.key, v).apply();
    }

    public void initDefaults(Context context) {
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.settings, true);
    }
}
