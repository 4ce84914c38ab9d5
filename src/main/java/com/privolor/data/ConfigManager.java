/*
 * Fetches the remote config from the live wallpaper server root plus wconf.php and a local query
 * string, parses it with Gson into ConfigResponse, and applies its side effects before reporting
 * back. For a parsed response it stores the cdn base URL, persists and broadcasts the premium app,
 * merges recommended and live wallpaper entries into their persisted histories, queues cover
 * downloads for every history entry, and then calls onSuccess. getCached parses whatever
 * RequestManager has cached for the same URL. The premium app round-trips as JSON in the
 * pref_config SharedPreferences file.
 */
package com.privolor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privolor.app.WallpaperStore;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.history.ThemeOfDayHistory;
import com.privolor.history.WallpaperHistory;
import com.privolor.logging.CrashReporter;
import com.privolor.net.RequestManager;
import com.privolor.service.ImageDownloaderService;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageHelper;
import com.privolor.utils.StringUtils;

public class ConfigManager {

    /**
     * SharedPreferences file that stores the premium app JSON under KEY_PREMIUM.
     */
    private static final String PREF_CONFIG = "pref_config";
    private static final String KEY_PREMIUM = "key_premium";
    private static final String TAG = "DNConfigManager";

    /**
     * onDataError when the body does not parse, onHttpError when Volley reports a failure,
     * onSuccess after all side effects have run; if a side effect throws, none of the three is
     * called.
     */
    public interface Callback {
        void onSuccess(ConfigResponse response);

        void onHttpError();

        void onDataError();
    }

    /**
     * Returns null when parsing throws; Gson also returns null for a null or empty string, so
     * callers must handle null.
     */
    public static ConfigResponse get(String response) {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(response, ConfigResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ConfigResponse getCached(Context c) {
        return getCached(c, false);
    }

    /**
     * On a parse failure it returns an empty PremiumApp, whose hasData is false, instead of null.
     */
    public static ConfigResponse.PremiumApp getPremiumApp(String json) {
        Gson gson = new GsonBuilder().create();
        ConfigResponse.PremiumApp app;
        try {
            app = gson.fromJson(json, ConfigResponse.PremiumApp.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new ConfigResponse.PremiumApp();
        }
        return app;
    }

    /**
     * Returns an empty string on failure, which getSavedPremiumApp later treats as nothing saved.
     */
    public static String getPremiumAppJson(ConfigResponse.PremiumApp appData) {
        Gson gson = new GsonBuilder().create();
        String app;
        try {
            app = gson.toJson(appData);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return app;
    }

    public static void getResponse(final Context context, final Callback callback) {
        final String url = getUrl(context);
        CrashReporter.log(TAG, "getResponse for " + url);
        RequestManager.doStringRequest(url, context, new Response.Listener<String>() {
            @Override
            public void onResponse(String r) {
                // With a null callback the whole body is ignored, so none of the caching, history
                // or download side effects happen either.
                if (callback != null) {
                    ConfigResponse response = get(r);
                    if (response == null) {
                        callback.onDataError();
                    } else {
                        CrashReporter.log(TAG, "onResponse for " + url + " r = " + r);
                        try {


                            //logging errors
                            if (response.isEmpty()) {
                                CrashReporter.logException(new RuntimeException("Wconf response empty "));
                            } else if (response.recommended != null && response.recommended.length == 0) {
                                CrashReporter.logException(new RuntimeException("Wconf recommended empty "));
                            }

                            if (!StringUtils.isEmpty(response.cdn)) {
                                ImageHelper.saveBaseUrl(context, response.cdn);
                            }

                            // process premium app
                            savePremiumApp(context, response.premium_app);

                            // process recommended
                            NotificationAppHistory history = ThemeOfDayHistory.load(context);

                            // The recommended array is appended and persisted only when the
                            // history's contains reports it absent, which stops repeated fetches
                            // from adding the same entry twice.
                            if (response.recommended != null && !history.contains(response.recommended)) {
                                history.add(response.recommended);
                                history.write(context);
                            }
                            // Queues a cover download for every entry in the history, not only the
                            // newly added ones.
                            for (NotificationApp app : history.history) {
                                ImageDownloaderService.download(context, app.cover, false);
                            }

                            // process livewallpapers
                            NotificationAppHistory wallpaperHistory = WallpaperHistory.load(context);
                            if (response.livewallpapers != null && response.livewallpapers.length > 0 && !wallpaperHistory.contains(response.livewallpapers)) {
                                int length = response.livewallpapers.length;
                                // Math.min with Integer.MAX_VALUE always yields length, so the new
                                // array is a full copy of the livewallpapers array.
                                NotificationApp[] newRecommended = new NotificationApp[Math.min(Integer.MAX_VALUE, length)];
                                for (int i = 0; i < newRecommended.length; i++) {
                                    newRecommended[i] = response.livewallpapers[i];
                                }
                                wallpaperHistory.add(newRecommended);
                                wallpaperHistory.write(context);
                            }
                            for (NotificationApp app : wallpaperHistory.history) {
                                ImageDownloaderService.download(context, app.cover, false);
                            }

                        } catch (Exception ex) {
                            CrashReporter.logException(ex);
                            return;
                        }
                        callback.onSuccess(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onHttpError();
                }
            }
        }, getApiMethod());
    }

    /**
     * Returns an empty PremiumApp when nothing is stored, including the empty string
     * getPremiumAppJson writes on failure.
     */
    public static ConfigResponse.PremiumApp getSavedPremiumApp(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE);
        String savejson = sp.getString(KEY_PREMIUM, "");

        ConfigResponse.PremiumApp app;
        if (savejson.isEmpty()) {
            return new ConfigResponse.PremiumApp();
        }
        app = getPremiumApp(savejson);
        return app;
    }

    public static String getUrl(final Context c) {
        String apiMethod = getApiMethod();
        // The argument is whether the API method lacks a '?'; with "wconf.php" it is always true.
        String params = WallpaperStore.getInstance(c).getLocalQuery(!apiMethod.contains("?"));
        final String url = ServerUrls.getLiveWallpaperRoot() + apiMethod + params;
        return url;
    }

    public static void savePremiumApp(Context context, ConfigResponse.PremiumApp premiumApp) {
        // Persists and broadcasts only when both shortname and preview are set, so a partial
        // premium app from the server leaves the saved one in place.
        if (premiumApp != null && premiumApp.hasData()) {
            String appJson = getPremiumAppJson(premiumApp);
            SharedPreferences sp = context.getSharedPreferences(PREF_CONFIG, Context.MODE_PRIVATE);
            sp.edit().putString(KEY_PREMIUM, appJson).apply();
            // A failure while posting to the bus is swallowed, so the value saved just above is
            // kept and config processing continues.
            try {
                BusUtils.getBus().post(premiumApp);
            } catch (Exception ex) {
                //eat it
            }
        }
    }

    /**
     * Never returns null: if the cached string is missing or unparsable, it returns an empty
     * ConfigResponse, whose isEmpty is true.
     */
    public static ConfigResponse getCached(Context context, boolean ignoreCache) {
        String cachedConfig = RequestManager.getCachedString(context, getUrl(context), ignoreCache);
        ConfigResponse response = get(cachedConfig);
        if (response != null) {
            return response;
        }
        return new ConfigResponse();
    }

    /**
     * Used both to build the request URL and as the method argument to RequestManager, so the two
     * stay in sync.
     */
    public static String getApiMethod() {
        return "wconf.php";
    }
}
