/*
 * Answers small questions about the running app and device: its name and version from the package
 * manager, whether a network is connected, the screen's size class and orientation, the platform
 * level, and string resources looked up by name. Every method is static and reads again from the
 * context it is given, so nothing is cached between calls.
 */
package net.r401.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Package, device and resource look-ups shared by the app.
 */
public final class Util {

    /**
     * When the package manager cannot find this package, an empty PackageInfo comes back instead
     * of an exception, so getVersionName then gives null and getVersionCode gives 0.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    @SuppressWarnings("deprecation")
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, or no active network, the answer is false rather than an
        // exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so large and xlarge screens both pass
        // the >= test.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet(Context context) {
        // Smallest width does not change with rotation, so a screen 600dp wide or more counts as a
        // tablet in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public static String getResourceString(String name, Context context) {
        // getIdentifier gives 0 when no string of that name exists, so getResourceString("foo", c)
        // returns "foo" unchanged.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    public static String getLocalizedString(String key, Context context) {
        return getResourceString(key, context);
    }

    /**
     * Handed to Decorator.setDisableSelect. There is no setting for it, so it is the same for every
     * story.
     */
    public static boolean isSelectionDisabled(Context context) {
        return false;
    }
}
