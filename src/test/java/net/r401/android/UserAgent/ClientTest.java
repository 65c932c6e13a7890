/*
 * Checks Client's choice between its cache and the network, and Cache's own age and deletion
 * rules, against the local API server that AppTestBase starts. Each client reads through cache id
 * 5 with a max age of 60, a DenbunParser with the given selector, and a NoDecorator. Cache files
 * sit in ua_cache under the files directory, and the tests make them stale by moving their
 * modified time back.
 */
package net.r401.android.UserAgent;

import android.net.ConnectivityManager;

import net.r401.android.UserAgent.model.Article;
import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.UserAgent.worker.NoDecorator;
import net.r401.ss2ch.viewer.AppTestBase;
import net.r401.ss2ch.viewer.article.UserAgent.worker.DenbunParser;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Client's order of cache and network, against a story page of the API stand-in, and Cache's
 * freshness rules.
 */
public class ClientTest extends AppTestBase {

    private Client client(String url, String selector) {
        // A new client is built for every read; only the URL and selector vary.
        return new Client(context).withMaxAge(60).withUseEsedroid(true).withCacheId(5).withUrl(url)
                .withParser(new DenbunParser(context).setSelector(selector).setHost(url))
                .withDecorator(new NoDecorator());
    }

    private String page() {
        return api.baseUrl() + "blog/22/103.html";
    }

    @Test
    public void freshCacheIsReadBeforeTheNetworkAndStaleCacheIsFetchedAgain() throws Exception {
        Cache cache = new Cache(context, "5");
        cache.writeContent("cached");
        // A fresh cache is returned without fetching; writeContent("cached") reads back with a
        // newline added, as the assertion expects.
        assertEquals("cached\n", client(page(), "div.article").read().article.content);

        File file = new File(new File(context.getFilesDir(), "ua_cache"), cacheName());
        // Two hours back makes the file stale, so the next read fetches the page, gets 200 and
        // rewrites the same cache.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
        Article fetched = client(page(), "div.article").read().article;
        assertTrue(fetched.content.contains("今日も静かな一日だった。"));
        assertEquals(200, fetched.statusCode);
        assertTrue(cache.readContent().contains("今日も静かな一日だった。"));
    }

    private String cacheName() {
        File[] files = new File(context.getFilesDir(), "ua_cache").listFiles();
        // Takes the first file listed, so the tests that call it must hold a single cache file.
        return files[0].getName();
    }

    @Test
    public void offlineReadsStaleCache() throws Exception {
        new Cache(context, "5").writeContent("old copy");
        File file = new File(new File(context.getFilesDir(), "ua_cache"), cacheName());
        file.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
        // With no active network, the stale copy is returned instead of a fetch.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("old copy\n", client(page(), "div.article").read().article.content);
    }

    @Test
    public void emptyParseIsFetchedOnceMoreAndLeavesNoCache() {
        // A selector that matches nothing yields empty content, and the empty result leaves no
        // cache, so hasCache is false afterwards.
        Article article = client(page(), "div.missing").read().article;
        assertEquals("", article.content);
        assertFalse(new Cache(context, "5").hasContent());
        assertFalse(client(page(), "div.missing").hasCache());
    }

    @Test
    public void missingPageReportsItsStatus() {
        // A missing page's HTTP status passes through in statusCode.
        assertEquals(404, client(api.baseUrl() + "blog/22/999.html", "div.article").read().article.statusCode);
    }

    @Test
    public void cacheAgesOutAndDeletesByDays() throws Exception {
        Cache fresh = new Cache(context, "fresh");
        fresh.writeContent("a");
        Cache old = new Cache(context, "old");
        old.writeContent("b");
        // The old file is picked by its content, one byte long and reading b, and is then aged
        // three days.
        for (File f : new File(context.getFilesDir(), "ua_cache").listFiles()) {
            if (f.length() == 1 && new String(java.nio.file.Files.readAllBytes(f.toPath())).equals("b")) {
                f.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
            }
        }
        assertTrue(fresh.isFresh(10));
        assertEquals(2, fresh.getFileCount());
        // A two-day cut removes only the three-day-old file; writing empty content then removes
        // the fresh one's file too, leaving 0.
        fresh.deleteOlderThan(2);
        assertEquals(1, fresh.getFileCount());
        assertFalse(old.hasContent());
        assertFalse(old.isFresh(10));
        fresh.writeContent("");
        assertFalse(fresh.hasContent());
        assertEquals(0, fresh.getFileCount());
    }
}
