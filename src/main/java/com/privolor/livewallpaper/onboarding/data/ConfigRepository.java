/*
 * Fetches the theme configuration from the API root with Retrofit, Gson and RxJava2, and provides
 * a function that stores a received configuration in onboarding preferences. The constructor sets
 * the base URL and converters. init must run next with a context, the app shortname and the
 * installed-themes string, so that setupApi can add an OkHttp client and create the WaveApiClient.
 * getThemeConfig builds its stream from that client once and hands the same Observable to every
 * caller.
 */
package com.privolor.livewallpaper.onboarding.data;

import android.content.Context;

import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.reward.RewardItem2;
import com.privolor.network.HttpClientFactory;
import com.privolor.utils.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;

public class ConfigRepository {

    private static final String TAG = "ConfigRepository";

    /**
     * Stays null until init calls setupApi, so getThemeConfig cannot be called before init.
     */
    private WaveApiClient waveApiClient;

    /**
     * Declares a GET to getconfig.php relative to the API root, with the shortname sent as the app
     * query parameter and the installed-themes string as local.
     */
    public interface WaveApiClient {
        @GET("getconfig.php")
        Observable<ConfigResponse> getThemeConfig(@retrofit2.http.Query("app") String shortname, @retrofit2.http.Query("local") String installed);
    }

    /**
     * Gets its base URL and converters in the constructor and its client in setupApi, and is built
     * only there.
     */
    private Retrofit.Builder builder;

    /**
     * Set by init and read once, when the theme config stream is first built.
     */
    private String shortname;
    private String installedThemes;

    /**
     * Built on the first getThemeConfig call and reused afterwards, so each subscriber repeats the
     * same request with the same query values.
     */
    private Observable<ConfigResponse> mThemeConfig;
    /**
     * Holds the last non-empty response from the server, written inside the map in
     * setupThemeConfigObservable.
     */
    private ConfigResponse mThemeConfigCached;

    public ConfigRepository() {
        builder = new Retrofit.Builder();

        builder.baseUrl(ServerUrls.getApiRoot());
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    /**
     * The returned function does all its work when applied and then returns an already completed
     * Completable. A null response stores nothing. The reward list is seeded from more_lw only
     * when no reward items are stored yet, so existing premium and selection flags are never
     * overwritten.
     */
    public static Function<ConfigResponse, Completable> saveWaveConfig(final Context context) {
        return configResponse -> {
            if (configResponse == null) {
                return Completable.complete();
            }

            OnboardingPrefs.setThemeConfig(context, configResponse);

            // The paired wallpaper shortname is written only when present, so an earlier stored
            // value survives a response without one.
            if (configResponse.pairedLW != null && StringUtils.isNotEmpty(configResponse.pairedLW.shortname)) {
                OnboardingPrefs.setPairedWallpaperShortname(context, configResponse.pairedLW.shortname);
            }

            List<RewardItem2> rewardItems = OnboardingPrefs.getRewardItems(context);
            if (rewardItems == null || rewardItems.size() <= 0) {

                rewardItems = new ArrayList<>();
                // The loop expects more_lw to be non-null. Each attrib becomes one non-premium,
                // unselected reward item, kept in server order.
                for (AppAttrib item : configResponse.more_lw) {

                    RewardItem2.Builder rewardItemBuilder = RewardItem2.builder();
                    rewardItemBuilder.setAttrib(item);
                    rewardItemBuilder.setPremium(false);
                    rewardItemBuilder.setSelected(false);
                    rewardItems.add(rewardItemBuilder.build());
                }

                OnboardingPrefs.setRewardItems(context, rewardItems);
            }

            return Completable.complete();
        };
    }

    /**
     * Creates a new OkHttpClient on each call, using the shared cache. Retrofit takes the client
     * only if it is set before builder.build(), so the order of these steps matters.
     */
    private void setupApi(final Context context) {

        // The HTTP cache in the application cache directory is the one HttpClientFactory shares.
        Cache cache = HttpClientFactory.getSharedCache(context.getApplicationContext());

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.cache(cache);
        builder.client(clientBuilder.build());

        Retrofit retrofit = builder.build();

        waveApiClient = retrofit.create(WaveApiClient.class);
    }

    /**
     * Whether the held config is used is decided once, here. Because getThemeConfig calls this
     * only once, later subscriptions reuse that decision. first emits the first item of the
     * concat, or a blank ConfigResponse when both sources are empty; network errors still reach
     * the subscriber. subscribeOn(io) keeps the request off the calling thread.
     */
    private void setupThemeConfigObservable() {

        Observable<ConfigResponse> cacheConfig =
                (mThemeConfigCached != null && StringUtils.isNotEmpty(mThemeConfigCached.icon)) ?
                        Observable.just(mThemeConfigCached)
                        : Observable.empty();

        // The cached config (if any) comes first, then the one from the server
        mThemeConfig = Observable.concat(cacheConfig,
                waveApiClient.getThemeConfig(shortname, installedThemes).map(ConfigResponse -> {
                    // A response counts as empty when premium_app_name, cdn and recommended are
                    // all null. An empty response is swapped for a blank one and is not stored in
                    // mThemeConfigCached.
                    if (ConfigResponse != null && !ConfigResponse.isEmpty()) {
                        mThemeConfigCached = ConfigResponse;
                    } else
                        ConfigResponse = new ConfigResponse();
                    return ConfigResponse;
                })
        ).first(new ConfigResponse()).toObservable().subscribeOn(Schedulers.io());
    }

    /**
     * Requires init first: building the stream calls waveApiClient, which is null before setupApi
     * runs.
     */
    public Observable<ConfigResponse> getThemeConfig() {
        if (mThemeConfig == null)
            setupThemeConfigObservable();

        return mThemeConfig;
    }

    /**
     * Calling init again rebuilds the client, but a stream already built by getThemeConfig keeps
     * the old client and query values.
     */
    public void init(Context context, String shortname, String installedThemes) {
        this.shortname = shortname;
        this.installedThemes = installedThemes;

        setupApi(context);

    }
}
