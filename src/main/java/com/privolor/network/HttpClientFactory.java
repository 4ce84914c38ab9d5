package com.privolor.network;

import android.content.Context;

import com.privolor.helper.NetworkUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {
    /**
     * 3600 seconds.
     */
    private static final String CACHE_MAX_AGE = "public, max-age=" + TimeUnit.HOURS.toSeconds(1);
    /**
     * 604800 seconds; only-if-cached makes OkHttp answer with 504 instead of going to the network
     * when nothing cached fits.
     */
    private static final String CACHE_MAX_STALE = "public, only-if-cached, max-stale=" + TimeUnit.DAYS.toSeconds(7);


    // Lets responses be cached for an hour.
    private static final Interceptor CACHE_CONTROL_INTERCEPTOR = chain -> {

        Response originalResponse = chain.proceed(chain.request());
        Response.Builder b = originalResponse.newBuilder();
        b.header("Cache-Control", CACHE_MAX_AGE);
        b.removeHeader("Pragma");
        return b.build();
    };

    private static Cache sharedCache;

    // One Cache per directory, shared by every client built here.
    public static synchronized Cache getSharedCache(Context context) {
        if (sharedCache == null) {
            // 10 * 1024 * 1024 = 10485760 bytes. The context of the first call fixes the
            // directory, and later contexts are ignored.
            sharedCache = new Cache(context.getCacheDir(), 10 * 1024 * 1024);
        }
        return sharedCache;
    }

    static OkHttpClient createHttpClient(Context context) {
        Cache cache = getSharedCache(context);

        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // Application interceptors run before the cache, so the offline rewrite decides whether
        // only the cache may answer. The network interceptor runs only for fetched responses, so
        // cache hits are not restamped.
        b.addInterceptor(logInterceptor);
        b.addInterceptor(createOfflineCacheInterceptor(context));
        b.addNetworkInterceptor(CACHE_CONTROL_INTERCEPTOR);
        b.cache(cache);
        // Connect, read and write each time out after 40 seconds.
        b.connectTimeout(40, TimeUnit.SECONDS);
        b.readTimeout(40, TimeUnit.SECONDS);
        b.writeTimeout(40, TimeUnit.SECONDS);

        return b.build();
    }

    // Without a connection, only cached responses up to a week old are used.
    private static Interceptor createOfflineCacheInterceptor(Context context) {
        return chain -> {
            // Connectivity is checked on every request, not when the client is built.
            boolean connected = NetworkUtils.isNetworkConnected(context);

            Request request = chain.request();

            if (!connected) {
                Request.Builder newRequestBuilder = request.newBuilder();
                newRequestBuilder.header("Cache-Control", CACHE_MAX_STALE);
                newRequestBuilder.removeHeader("Pragma");
                request = newRequestBuilder.build();
            }

            return chain.proceed(request);
        };
    }


}
