/*
 * Loads a page's HTML either from a per-key store or over OkHttp, runs it through the Parser and
 * Decorator, and returns it in the shared Publisher with a status code. Callers set fields through
 * the with* methods, then call read() or readCache(). read() chooses the store or the network by
 * preferCache, connectivity and freshness against maxAge, while readCache() always uses the store.
 * fetchNetwork goes through an OkHttp disk cache whose interceptors rewrite Cache-Control, and
 * records the response code that read() later reports.
 */
package net.r401.android.UserAgent;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.r401.android.UserAgent.worker.Cache;
import net.r401.android.UserAgent.worker.Decorator;
import net.r401.android.UserAgent.worker.Parser;
import net.r401.android.UserAgent.worker.Publisher;
import net.r401.android.common.LocalBroadCast;
import net.r401.android.common.Logger;
import net.r401.android.common.Util;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Client {
    private static final String logTag = "Client";

    protected LocalBroadCast broadcast;
    protected Context context;
    protected int maxAge;
    protected boolean preferCache;
    protected Parser parser;
    protected Decorator decorator;
    protected Publisher publisher;
    protected String url;
    protected String referer;
    protected String userAgent;
    protected String cacheKey;
    protected Cache cache;
    protected Boolean useEsedroid;
    /**
     * Starts at 200 and is overwritten by each fetchNetwork response, so read() reports the last
     * network code from this instance even when its content came from the store.
     */
    private int statusCode;
    private final Interceptor responseCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            String cache = response.header("Cache-Control");
            if(
                    (cache == null) ||
                            cache.contains("no-store") ||
                            cache.contains("no-cache") ||
                            cache.contains("must-revalidate") ||
                            cache.contains("max-age=0")
            )
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=600")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(Client.this.context))
                        .build();
            else
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-age=600")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(Client.this.context))
                        .build();
        }
    };

    // When offline, force the request to be answered from the HTTP cache
    private final Interceptor requestCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // With only-if-cached, OkHttp answers from its disk cache without the network and
            // returns a 504 on a miss, which fetchNetwork then records as statusCode.
            if(!Util.isNetworkAvailable(context)) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(Client.this.context)).build();
            }
            return chain.proceed(request);
        }
    };

    /**
     * url, cacheKey and userAgent stay null here. The request interceptor in buildHttpClient adds
     * userAgent as a header, so withUseEsedroid must run before any network fetch.
     */
    public Client(Context appContext) {
        this.context = appContext;
        this.broadcast = new LocalBroadCast(this.context);

        this.parser = new Parser(this.context);
        this.decorator = (new Decorator())
                .setFontSizePercent(100)
                .setLineHeight(1.6F);
        this.publisher = new Publisher();
        this.statusCode = 200;

    }

    /**
     * Application interceptors run in the order added, so requestCacheInterceptor runs after this
     * header interceptor and, when offline, its Cache-Control replaces the ten-minute max-age set
     * here. The response interceptor sits below the cache as a network interceptor.
     */
    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder requestBuilder = original.newBuilder()
                        .removeHeader("Pragma")
                        .addHeader("User-Agent", userAgent)
                        .cacheControl((new CacheControl.Builder()
                                .maxAge(10, TimeUnit.MINUTES)
                                .build()))
                        .method(original.method(), original.body());
                if(referer != null)
                    requestBuilder.addHeader("Referer", referer);

                return chain.proceed(requestBuilder.build());
            }
        });

        // Every client built here shares the same ok_cache directory, so cached responses outlive
        // the client until ClientCacheHelper.clearCache empties them.
        okhttp3.Cache cache = ClientCacheHelper.openCache(this.context);

        return httpClientBuilder
                .addNetworkInterceptor(responseCacheInterceptor)
                .addInterceptor(requestCacheInterceptor)
                .cache(cache)
                .build();
    }

    /**
     * Reads stored content whatever its age and reports status 304. The key is cacheKey, falling back
     * to url when no cache id was set.
     */
    public Publisher readCache() {
        broadcast.sendStatus(101);
        if (cacheKey == null)
            cache = new Cache(this.context, this.url);
        else
            cache = new Cache(this.context, this.cacheKey);
        String html = cache.readContent();

        String content = "";

        Decorator dec = this.decorator;
        if (dec != null)
            content = dec.decorate(html);

        Publisher pub = this.publisher;
        if (pub != null) {
            pub.setContent(content);
            pub.setStatusCode(304);
            Logger.info(logTag, "Read cached contents");
            // The same Publisher instance is returned each time and mutated in place, so
            // references held from earlier calls see the new content.
            return this.publisher;
        }
        else
            return new Publisher();
    }

    /**
     * Id 0 keys the store by the current url. If url is still null this leaves cacheKey null, and
     * reads fall back to url anyway; withCacheId(42) keys by "42".
     */
    public Client withCacheId(int id) {
        this.cacheKey = (id == 0) ? this.url : String.valueOf(id);
        return this;
    }

    public Client withMaxAge(int maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    public Client withDecorator(Decorator dec) {
        this.decorator = dec;
        return this;
    }

    public Publisher read() {
        String html;
        broadcast.sendStatus(101);

        if (cacheKey == null)
            cache = new Cache(this.context, this.url);
        else
            cache = new Cache(this.context, this.cacheKey);
        // Branches are checked in this order: preferCache with stored content, then offline with
        // stored content, then a network fetch when the store is not fresh for maxAge. Offline
        // with nothing stored can reach that fetch, which the request interceptor turns into a
        // cache-only lookup.
        if(this.preferCache && cache.hasContent()) {
            Logger.info(logTag, "Read cached contents 1");
            html = cache.readContent();
        } else if (!Util.isNetworkAvailable(this.context) && cache.hasContent()) {
            Logger.info(logTag, "Read cached contents 2");
            html = cache.readContent();
        } else if(!cache.isFresh(this.maxAge)) {
            Logger.info(logTag, "Read network contents");
            String raw = fetchNetwork();
            html = parser.parseHtml(raw);
            // An empty parse result clears the whole OkHttp disk cache and fetches once more, so
            // the same cached response is not served again. The second result is stored even if it
            // is empty.
            if (html.isEmpty()) {
                Logger.info(logTag, "FAILED! ReRead network contents");
                ClientCacheHelper.clearCache(this.context);
                raw = fetchNetwork();
                html = parser.parseHtml(raw);
            }
            try {
                // A failed write is only printed, and the fetched HTML is still returned.
                cache.writeContent(html);
            } catch (IOException e) {
                e.printStackTrace();
            }
            broadcast.sendStatus(101);
        } else {
            Logger.info(logTag, "Read cached contents 3");
            html = cache.readContent();
        }

        String content = "";

        Decorator dec = this.decorator;
        if (dec != null)
            content = dec.decorate(html);
        broadcast.sendStatus(101);

        Publisher pub = this.publisher;
        if (pub != null) {
            pub.setContent(content);
            // Unlike readCache, which reports 304, this reports statusCode whichever branch
            // produced the HTML.
            pub.setStatusCode(this.statusCode);
            broadcast.sendStatus(101);
            return this.publisher;
        }
        else
            return new Publisher();
    }

    /**
     * b is unboxed, so it must not be null.
     */
    public Client withUseEsedroid(Boolean b) {
        this.useEsedroid = b;

        userAgent = this.useEsedroid
                ? UserAgentFormat.buildEsedroidUserAgent(context)
                : UserAgentFormat.buildUserAgent(context);
        return this;
    }

    /**
     * Builds a new client on each call and returns "" on an IOException or a missing body.
     */
    public String fetchNetwork() {
        broadcast.sendStatus(101);

        Request request = new Request.Builder()
                .url(this.url).get().build();
        OkHttpClient httpClient = buildHttpClient();

        try {
            Response response = httpClient.newCall(request).execute();
            statusCode = response.code();
            if (response.body() != null)
                return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.sendStatus(101);
        return "";
    }

    /**
     * Unlike read, this does not fall back to url, so without a cache id it returns false even
     * when url-keyed content exists.
     */
    public boolean hasCache() {
        if (cacheKey == null)
            return false;

        return new Cache(this.context, cacheKey).hasContent();
    }

    public Client withParser(Parser parser) {
        this.parser = parser;
        return this;
    }

    public Client withUrl(String url) {
        this.url = url;
        return this;
    }
}
