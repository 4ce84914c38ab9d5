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
import retrofit2.q.d_2;
import retrofit2.q.q;

/**
 * Builds Retrofit instances: one shared, lazily built instance for the share backend, and fresh
 * services for other endpoints.
 */
public class RetrofitFactory {

    private static Retrofit retrofit;

    public static Retrofit getShareRetrofit() {

        if (retrofit == null) {
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            Retrofit.Builder b = new Retrofit.Builder();
            b.baseUrl("https://share.backend.example/");
            // Retrofit asks converter factories in the order they are added. String bodies are
            // taken by StringConverterFactory before the second factory sees them.
            b.addConverterFactory(new StringConverterFactory());
            b.addConverterFactory(retrofit2.p.a.a.a());
            b.client(okHttpClient.build());

            retrofit = b.build();
        }

        return retrofit;
    }

    /**
     * Every call builds a new Retrofit and a new OkHttpClient, so services returned by separate
     * calls share nothing.
     */
    public static <S> S createService(Class<S> serviceClass, String endpoint) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(retrofit2.p.a.a.a())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.b()))
                .client(new OkHttpClient.Builder().build());

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }


    /**
     * Uses the cached client from HttpClientFactory. Only the application context is handed on, so
     * the client never holds the caller's context.
     */
    public static <S> S createService(Context context, Class<S> serviceClass, String endpoint) {
        OkHttpClient httpClient = HttpClientFactory.createHttpClient(context.getApplicationContext());

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(retrofit2.p.a.a.a())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.b()))
                .client(httpClient);

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }

    /**
     * Paths are resolved against the base URL, which Retrofit requires to end with a slash.
     */
    public interface ShareApi {

        @d_2("wlw_config.php")
        io.reactivex.n<WallpapersConfig> fetchWallpapersConfig();

        /**
         * "." resolves to the base URL itself, so this request goes to the endpoint root with only
         * the key.
         */
        @d_2(".")
        io.reactivex.n<GeoLocationResponse> fetchGeoLocation(@q("key") String key);

        /**
         * The email goes out under the query name id.
         */
        @d_2("promocode.php")
        io.reactivex.n<RedeemRequestResult> redeemPromoCode(@q("id") String email, @q("code") String code);

        @d_2("wlw_search.php")
        io.reactivex.n<SearchWallpapersResult> searchWallpapers(@q("type") String type, @q("tag") String tag, @q("cat") String category, @q("shared_ct") String sharedCt);

        @d_2("getcallerthemes.php")
        io.reactivex.n<ArrayList<CallerTheme>> fetchCallerThemes();

        @d_2("getnew.php")
        io.reactivex.n<List<AppAttrib>> fetchNewApps(@q("shared_ct") String sharedCt);

        @d_2("rewards/activation.php")
        io.reactivex.n<InviteConfirmationResponse> confirmInviteActivation(@q("ref") String addressRef, @q("inv") String gaidInviter);

        /**
         * redeem=1 is fixed in the path and ref is appended after it. This and redeemInviteReward
         * reach the same script and differ only in that flag.
         */
        @d_2("rewards/redeem.php?redeem=1")
        io.reactivex.n<InviteRewardResponse> confirmInviteReward(@q("ref") String addressRef);

        @d_2("rewards/redeem.php")
        io.reactivex.n<InviteRewardResponse> redeemInviteReward(@q("ref") String addressRef);

        @d_2("wconf.php")
        io.reactivex.n<ConfigResponse> getConfig();


    }

}
