/*
 * Builds User-Agent strings from a fixed prefix, the app version name, the OS release, the default
 * locale and the build id. For language "ja" and country "JP" the locale part reads "ja-jp". The
 * Esedroid variant swaps "Android" for "Esedroid" and the device model for "tanuki".
 */
package net.r401.android.UserAgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

import net.r401.android.common.Util;

public class UserAgentFormat {

    @SuppressLint("DefaultLocale")
    public static String buildUserAgent(Context context) {
        Locale locale = Locale.getDefault();
        return String.format(
                "%s_%s (Linux; U; Android %s; %s-%s; %s Build/%s)",
                "DenbunSS",
                Util.getVersionName(context),
                Build.VERSION.RELEASE,
                locale.getLanguage(),
                locale.getCountry().toLowerCase(),
                Build.MODEL,
                Build.ID);
    }

    @SuppressLint("DefaultLocale")
    public static String buildEsedroidUserAgent(Context context) {
        Locale locale = Locale.getDefault();
        return String.format(
                "%s_%s (Linux; U; Esedroid %s; %s-%s; %s Build/%s)",
                "DenbunSS",
                Util.getVersionName(context),
                Build.VERSION.RELEASE,
                locale.getLanguage(),
                locale.getCountry().toLowerCase(),
                "tanuki",
                Build.ID);
    }

}
