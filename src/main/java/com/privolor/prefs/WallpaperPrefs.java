/*
 * Reads and writes string keys through MultiprocessPreferences and works out which service shows a
 * theme by matching the stored folder paths against a shortname. isMainWallpaper and
 * isAlternateWallpaper each test one service's path; isThirdWallpaper combines both with the
 * last-applied shortname.
 */
package com.privolor.prefs;

import android.content.Context;

import com.privolor.helper.MultiprocessPreferences;
import com.privolor.utils.StringUtils;

/**
 * What the wallpaper services show, kept in multiprocess preferences so that the services read it
 * from their own process: "wallpaper_disk_path" for the main service,
 * "wallpaper_disk_path_alternate" for the alternate one, "wallpaper_shortname" for the wallpaper
 * applied last and "wallpaper_set" ("default" or "alternate") for the service the system runs.
 */
public class WallpaperPrefs {

    /** Null when the key is absent. */
    public static String getValue(Context context, String key) {
        return MultiprocessPreferences.getString(context, key);
    }

    public static void setValue(Context context, String key, String value) {
        MultiprocessPreferences.putString(context, key, value);
    }

    /**
     * Alias of setValue; both write to the shared multiprocess store.
     */
    public static void putString(Context context, String key, String value) {
        setValue(context, key, value);
    }

    /**
     * True while the main service is the one set, so the next wallpaper goes to the alternate
     * service: the system only restarts a live wallpaper when its service changes.
     */
    public static boolean isAlternate(Context context) {
        // Returns false for "alternate", for a missing key and for any other value.
        return "default".equals(getValue(context, "wallpaper_set"));
    }

    /** True when the main service shows the theme with this shortname. */
    public static boolean isMainWallpaper(Context context, String shortName) {
        return pathShows(getValue(context, "wallpaper_disk_path"), shortName);
    }

    /** True when the alternate service shows the theme with this shortname. */
    public static boolean isAlternateWallpaper(Context context, String shortName) {
        return pathShows(getValue(context, "wallpaper_disk_path_alternate"), shortName);
    }

    /**
     * True when the theme with this shortname is the one applied last but neither service has its
     * folder, as for a Unity theme, which runs in its own service.
     */
    public static boolean isThirdWallpaper(Context context, String shortName) {
        // Example: with "ocean" applied last, a main path ending in "/forest" and no alternate
        // path, this gives true; if either path ended in "/ocean", it would give false.
        return StringUtils.isNotEmpty(shortName) && shortName.equals(getValue(context, "wallpaper_shortname"))
                && !isMainWallpaper(context, shortName) && !isAlternateWallpaper(context, shortName);
    }

    /**
     * Theme folders end with the shortname: ".../com.privolor.livewallpaper.ocean" or
     * ".../ocean".
     */
    private static boolean pathShows(String path, String shortName) {
        // Requiring a "/" or "." before the shortname stops partial matches: "ocean" matches
        // ".../ocean" but not ".../blueocean". A path or shortname that fails
        // StringUtils.isNotEmpty gives false.
        return StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(shortName)
                && (path.endsWith("/" + shortName) || path.endsWith("." + shortName));
    }
}
