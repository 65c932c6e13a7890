/*
 * Opens and empties OkHttp disk caches in the app cache directory. openCache gives the 20 MiB
 * ok_cache store that Client fetches through, and clearCache evicts its entries.
 */
package net.r401.android.UserAgent;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;

public class ClientCacheHelper {

    public static void clearDefaultCache(Context context) {
        File httpCacheDir = context.getCacheDir();
        // Points at the cache directory root itself rather than ok_cache, so this clears a
        // different store than clearCache.
        long httpCacheSize = 3 * 20 * 1024 * 1024; // 60 MiB
        Cache cache = new Cache(httpCacheDir, httpCacheSize);
        try {
            cache.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearCache(Context context) {
        Cache cache = openCache(context);
        try {
            cache.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Cache openCache(Context context) {
        String cacheDir = context.getCacheDir().getPath() + "/" + "ok_cache";
        File httpCacheDir = new File(cacheDir);
        long httpCacheSize = 2 * 10 * 1024 * 1024; // 20 MiB
        return new Cache(httpCacheDir, httpCacheSize);
    }

}
