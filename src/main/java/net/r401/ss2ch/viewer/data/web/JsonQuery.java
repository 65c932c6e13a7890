/*
 * Fetches one page of list data from the viewer API and turns it into an ItemList. get calls
 * fetch, which builds a fresh Retrofit client through initAdapter, picks the endpoint interface
 * from base.type and runs the call synchronously. It then posts a progress status through
 * LocalBroadCast and passes the parsed body and HTTP code to JIConverter. The OkHttp client shares
 * a disk cache and interceptors that force a five-minute cache lifetime and fall back to cached
 * replies when offline. The r18 flag fixed in the constructor goes with every list request except
 * the selector one.
 */
package net.r401.ss2ch.viewer.data.web;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.r401.android.UserAgent.ClientCacheHelper;
import net.r401.android.UserAgent.UserAgentFormat;
import net.r401.android.common.LocalBroadCast;
import net.r401.android.common.Util;
import net.r401.ss2ch.viewer.data.model.Base;
import net.r401.ss2ch.viewer.data.model.ItemList;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class JsonQuery {
    private static final String TAG = JsonQuery.class.getSimpleName();
    private Context mContext;
    private LocalBroadCast mLB;
    /**
     * Query value for the r18 parameter: 1 when isHidden is true, otherwise 0.
     */
    private Integer r18;

    /**
     * isHidden must not be null, since unboxing it for the ternary throws NullPointerException.
     */
    public JsonQuery(Context context, Boolean isHidden) {
        mContext = context;
        mLB = new LocalBroadCast(context);
        r18 = isHidden ? 1 : 0;
    }

    /**
     * Added as a network interceptor, so it sees only responses that come from the server and
     * rewrites their headers before OkHttp's cache decides whether to store them. Example: a reply
     * with no Cache-Control, or with "no-cache", is rewritten to "public, max-age=300" and kept
     * for five minutes, while a reply with "private, max-age=60" matches none of the tests and
     * gets the second header set instead.
     */
    private final Interceptor REWRITE_RESPONSE_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            final String cacheControl = originalResponse.header("Cache-Control");
            if (cacheControl == null || cacheControl.contains("no-store")|| cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=300")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(mContext))
                        .build();
            } else {
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-age=300")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(mContext))
                        .build();
            }
        }
    };
    /**
     * Application interceptor: when Util.isOnline returns false, the request is marked
     * only-if-cached so OkHttp answers from the cache without using the network; with no usable
     * cached entry, OkHttp returns a 504 response rather than throwing.
     */
    private final Interceptor REWRITE_RESPONSE_INTERCEPTOR_OFFLINE = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!Util.isOnline(mContext)) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(mContext))
                        .build();
            }
            return chain.proceed(request);
        }
    };
    /**
     * Blocks on execute(), so it must run off Android's main thread. Each branch sends status 70
     * once a list reply arrives, or 15 for the selector reply. A non-2xx reply reaches JIConverter
     * as a null body plus its HTTP code, not as an exception.
     */
    private ItemList fetch(Base base) throws IOException {
        // A new Retrofit and OkHttp client is built on every call, which calls
        // ClientCacheHelper.openCache again each time.
        Retrofit retrofit = this.initAdapter();

        retrofit2.Response<JsonEntry.Archives> archivesResponse;
        retrofit2.Response<JsonEntry.Authors> authorsResponse;
        retrofit2.Response<JsonEntry.Sites> sitesResponse;
        retrofit2.Response<JsonEntry.Tags> tagsResponse;
        retrofit2.Response<JsonEntry.Selector> selectorResponse;
        // SITE and SITE_ARCHIVES, TAG and TAG_ARCHIVES, and AUTHOR and AUTHOR_ARCHIVES each share
        // one endpoint keyed by base.listId; any type not listed falls to the default archives
        // endpoint.
        switch (base.type) {
            case C_100:
                archivesResponse = retrofit.create(C_100.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
            case C_TOP:
                archivesResponse = retrofit.create(C_TOP.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
            case SITE:
            case SITE_ARCHIVES:
                archivesResponse = retrofit.create(Site.class).get(base.listId, base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
            case TAG:
            case TAG_ARCHIVES:
                archivesResponse = retrofit.create(Tag.class).get(base.listId, base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
            case AUTHOR:
            case AUTHOR_ARCHIVES:
                archivesResponse = retrofit.create(Author.class).get(base.listId, base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
            case AUTHORS:
                authorsResponse = retrofit.create(Authors.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertAuthors(authorsResponse.body(), base, authorsResponse.code());
            case SITES:
                sitesResponse = retrofit.create(Sites.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertSites(sitesResponse.body(), base, sitesResponse.code());
            case TAGS:
                tagsResponse = retrofit.create(Tags.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertTags(tagsResponse.body(), base, tagsResponse.code());
            // SELECTOR and ARCHIVE send only base.listId: no page, filter, order, layout or r18.
            case SELECTOR:
            case ARCHIVE:
                selectorResponse = retrofit.create(Selector.class).get(base.listId).execute();
                mLB.sendStatus(15);
                return JIConverter.convertSelector(selectorResponse.body(), base, selectorResponse.code());
            default:
                archivesResponse = retrofit.create(Archives.class).get(base.viewMode, base.page, base.filter, r18, base.layout).execute();
                mLB.sendStatus(70);
                return JIConverter.convertArchives(archivesResponse.body(), base, archivesResponse.code());
        }
    }
    /**
     * Interceptor order matters here. Application interceptors run in the order they are added, so
     * the offline interceptor runs after the one below, and when offline its Cache-Control header
     * replaces the five-minute max-age. The network interceptor runs last, and only for requests
     * that reach the server.
     */
    private Retrofit initAdapter() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // キャッシュの設定を定義
        Cache cache = ClientCacheHelper.openCache(mContext);

        // Replaces any Cache-Control on the request with max-age=300, so a cached reply up to five
        // minutes old is served without a network call; it also adds the User-Agent built by
        // UserAgentFormat.
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder()
                        .removeHeader("Pragma")
                        .cacheControl(new CacheControl.Builder()
                            .maxAge(5, TimeUnit.MINUTES)
                            .build())
                        .addHeader("User-Agent", UserAgentFormat.buildUserAgent(mContext))
                        .method(request.method(), request.body());
                return chain.proceed(builder.build());
            }
        });

        // 事前に応答ヘッダーを書き換えるようにする
        httpClientBuilder.addNetworkInterceptor(REWRITE_RESPONSE_INTERCEPTOR);
        // オフラインの場合もcacheから取得する
        httpClientBuilder.addInterceptor(REWRITE_RESPONSE_INTERCEPTOR_OFFLINE);
        // Connecting may take up to 20 seconds and each read may wait up to 10; a timeout is an
        // IOException and ends in get's fallback list.
        httpClientBuilder.connectTimeout(20, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(10, TimeUnit.SECONDS);

        // 定義したキャッシュをクライアントへ設定
        httpClientBuilder.cache(cache);
        OkHttpClient httpClient =httpClientBuilder.build();

        // The base URL comes from the viewer.api system property, with the default shown when the
        // property is unset; Gson parses the bodies into the JsonEntry classes.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("viewer.api", "https://viewer-api.example/"))
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each interface below maps one endpoint. Because the paths start with "/", Retrofit resolves
     * them against the host root, so any path in the base URL is dropped. Retrofit leaves out a
     * query parameter whose value is null, such as a null filter.
     */
    public interface Archives {
        @GET("/api/v2/archives.json")
        Call<JsonEntry.Archives> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface C_100 {
        @GET("/api/v2/c_100.json")
        Call<JsonEntry.Archives> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface C_TOP {
        @GET("/api/v2/c_top.json")
        Call<JsonEntry.Archives> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface Tags {
        @GET("/api/v2/tags.json")
        Call<JsonEntry.Tags> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    /**
     * Tag, Site and Author fetch the archives of one item, whose id fills the {id} path segment,
     * so they reply in the Archives shape.
     */
    public interface Tag {
        @GET("/api/v2/tags/{id}.json")
        Call<JsonEntry.Archives> get(
                @Path("id") Integer id,
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface Sites {
        @GET("/api/v2/sites.json")
        Call<JsonEntry.Sites> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface Site {
        @GET("/api/v2/sites/{id}.json")
        Call<JsonEntry.Archives> get(
                @Path("id") Integer id,
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface Authors {
        @GET("/api/v2/authors.json")
        Call<JsonEntry.Authors> get(
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    public interface Author {
        @GET("/api/v2/authors/{id}.json")
        Call<JsonEntry.Archives> get(
                @Path("id") Integer id,
                @Query("order") String sortOrder,
                @Query("page") int page,
                @Query("s") String filter,
                @Query("r18") Integer r18,
                @Query("sort") String layout);
    }
    /**
     * Takes a primitive int id as a query parameter, unlike the endpoints that put the id in the
     * path.
     */
    public interface Selector {
        @GET("/api/v2/selector.json")
        Call<JsonEntry.Selector> get(
                @Query("id") int id);
    }

    /**
     * Public entry point. Any IOException from fetch, such as a timeout or a failed connection,
     * becomes an empty ItemList whose info.position is -1, which callers can test for failure;
     * other exceptions are not caught.
     */
    public ItemList get(Base base) {
        try {
            return fetch(base);
        } catch (IOException e) {
            ItemList list = new ItemList();
            list.info.position = -1;
            return list;
        }
    }

}
