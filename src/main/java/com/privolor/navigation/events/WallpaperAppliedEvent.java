/*
 * Immutable message carrying the applied LiveWallpaper object by reference, not a copy of its
 * data.
 */
package com.privolor.navigation.events;

import com.privolor.data.LiveWallpaper;

/**
 * Posted once the user is back on the main pager after applying this wallpaper.
 */
public class WallpaperAppliedEvent {
    public final LiveWallpaper wallpaper;

    public WallpaperAppliedEvent(LiveWallpaper wallpaper) {
        this.wallpaper = wallpaper;
    }
}
