package com.privolor.config.prefs;

import android.content.Context;

import com.privolor.FeatureFlags;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.utils.StringUtils;

public class ServerUrls {

    private static String readStoredCdn(Context context) {
        return resolve(MultiprocessPreferences.reader(context)
                .getString("pref_key_cdn", "https://api.appservice.example/livewallpaper/"));
    }

    /**
     * With the flag on, the stored CDN is ignored and the fixed live wallpaper root is returned.
     */
    public static String getBaseUrl(Context context) {
        if (FeatureFlags.ENABLED) {
            return resolve("https://api.appservice.example/livewallpaper/");
        } else {
            return readStoredCdn(context);
        }
    }

    /**
     * The flag-on base and the built-in default already end in livewallpaper/, so the suffix is
     * appended only to a CDN root that the server stored.
     */
    public static String getLiveWallpaperUrl(Context context) {
        String baseUrl = getBaseUrl(context);
        if (FeatureFlags.ENABLED || baseUrl.endsWith("livewallpaper/")) {
            return baseUrl;
        } else {
            return baseUrl + "livewallpaper/";
        }
    }

    private static void storeCdn(Context context, String value) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_cdn", value);
        editor.commit();
    }

    /**
     * Empty values never overwrite the stored CDN, and an equal value skips the write.
     */
    public static void applyCdnIfValid(Context context, String value) {
        if (!StringUtils.isEmpty(value)) {
            if (!value.equals(readStoredCdn(context))) {
                storeCdn(context, value);
            }
        }
    }

    public static String getApiRoot() {
        return resolve("https://api.appservice.example/");
    }

    public static String getLiveWallpaperRoot() {
        return resolve("https://api.appservice.example/livewallpaper/");
    }

    /**
     * The one setting that points the app at another server: with the system property
     * server_base_url set (such as the address BackendStub.start() returns), the scheme and host
     * of url give way to it and the path stays; without it url is returned as written.
     */
    public static String resolve(String url) {
        String base = System.getProperty("server_base_url");
        if (base == null || url == null) return url;
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return base.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }
}
