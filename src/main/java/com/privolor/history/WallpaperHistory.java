/*
 * Loads and stores the promoted live wallpapers under their own key, with the plain add that
 * appends every new set.
 */
package com.privolor.history;

import android.content.Context;

import com.privolor.data.NotificationAppHistory;

/**
 * Every live wallpaper the server has promoted so far.
 */
public class WallpaperHistory extends NotificationAppHistory {

    private static final String KEY = "wallpaper_history";

    public WallpaperHistory() {
        super(KEY);
    }

    public static WallpaperHistory load(Context context) {
        return load(context, KEY, WallpaperHistory.class, new WallpaperHistory());
    }
}
