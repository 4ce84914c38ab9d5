/*
 * Builds Retrofit instances and declares the back-end endpoints. getShareRetrofit keeps one
 * instance with string and Gson converters and no call adapter. createService builds a fresh
 * Retrofit on each call, whose methods return RxJava 2 observables subscribed on the io scheduler.
 * Only the overload that takes a context gets HttpClientFactory's cached, offline-aware client.
 * ShareApi and InviteService return Observables, which need the Rx adapter that createService
 * adds.
 */
package com.privolor.network;

import android.content.Context;

import com.privolor.caller.CallerTheme;
import com.privolor.data.AppAttrib;
import com.privolor.data.ConfigResponse;
import com.privolor.data.GeoLocationResponse;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.WallpapersConfig;
import com.privolor.feature.invite.InviteConfirmationResponse;
import com.privolor.feature.invite.InviteRewardResponse;
import com.privolor.livewallpaper.redeem.RedeemRequestResult;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class RetrofitFactory {

    /**
     * Built on the first getShareRetrofit call and reused afterwards.
     */
    private static Retrofit retrofit;

    public static Retrofit getShareRetrofit() {

        if (retrofit == null) {
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            Retrofit.Builder b = new Retrofit.Builder();
            // The base address is passed through ServerUrls.resolve rather than used as written.
            b.baseUrl(com.privolor.config.prefs.ServerUrls.resolve("https://share.backend.example/"));
            // Retrofit asks converter factories in order. String bodies are therefore handled here
            // and every other type falls through to Gson, which, if listed first, would claim
            // every type including String.
            b.addConverterFactory(new StringConverterFactory());
            b.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            b.client(okHttpClient.build());

            retrofit = b.build();
        }

        return retrofit;
    }

    /**
     * Without a context the client has no cache and uses OkHttp's default timeouts.
     */
    public static <S> S createService(Class<S> serviceClass, String endpoint) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(new OkHttpClient.Builder().build());

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }


    /**
     * Uses a client from HttpClientFactory, whose disk cache is shared. Only the application
     * context is handed on, so the client never holds the caller's context.
     */
    public static <S> S createService(Context context, Class<S> serviceClass, String endpoint) {
        // Each call builds a new client, but all of them share the one Cache from getSharedCache.
        OkHttpClient httpClient = HttpClientFactory.createHttpClient(context.getApplicationContext());

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient);

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }

    public interface ShareApi {

        @GET("wlw_config.php")
        io.reactivex.Observable<WallpapersConfig> fetchWallpapersConfig();

        /**
         * "." resolves to the base URL itself, so the request goes to the endpoint root with only
         * the key query.
         */
        @GET(".")
        io.reactivex.Observable<GeoLocationResponse> fetchGeoLocation(@Query("key") String key);

        @GET("promocode.php")
        io.reactivex.Observable<RedeemRequestResult> redeemPromoCode(@Query("id") String email, @Query("code") String code);

        @GET("wlw_search.php")
        io.reactivex.Observable<SearchWallpapersResult> searchWallpapers(@Query("type") String type, @Query("tag") String tag, @Query("cat") String category, @Query("shared_ct") String sharedCt);

        @GET("getcallerthemes.php")
        io.reactivex.Observable<ArrayList<CallerTheme>> fetchCallerThemes();

        @GET("getnew.php")
        io.reactivex.Observable<List<AppAttrib>> fetchNewApps(@Query("shared_ct") String sharedCt);

        /**
         * Sends the same request as InviteService.confirmInvite.
         */
        @GET("rewards/activation.php")
        io.reactivex.Observable<InviteConfirmationResponse> confirmInviteActivation(@Query("ref") String addressRef, @Query("inv") String gaidInviter);

        /**
         * Query parameters are appended after the fixed redeem=1, giving
         * redeem.php?redeem=1&ref=... . confirmInviteReward and redeemInvites send identical
         * requests, as do redeemInviteReward and checkInvites.
         */
        @GET("rewards/redeem.php?redeem=1")
        io.reactivex.Observable<InviteRewardResponse> confirmInviteReward(@Query("ref") String addressRef);

        @GET("rewards/redeem.php")
        io.reactivex.Observable<InviteRewardResponse> redeemInviteReward(@Query("ref") String addressRef);

        /**
         * Reads the install counts of an encoded invite code without redeeming them.
         */
        @GET("rewards/redeem.php")
        io.reactivex.Observable<InviteRewardResponse> checkInvites(@Query("ref") String encodedCode);

        /**
         * Redeems the pending installs of an encoded invite code and returns the new counts.
         */
        @GET("rewards/redeem.php?redeem=1")
        io.reactivex.Observable<InviteRewardResponse> redeemInvites(@Query("ref") String encodedCode);

        @GET("wconf.php")
        io.reactivex.Observable<ConfigResponse> getConfig();


    }

    /**
     * Invite back-end of a newly installed app.
     */
    public interface InviteService {

        /**
         * Tells the server that this install (referralCode) came from the invite referrerCode.
         */
        @GET("rewards/activation.php")
        io.reactivex.Observable<InviteConfirmationResponse> confirmInvite(@Query("ref") String referrerCode, @Query("inv") String referralCode);
    }

}
