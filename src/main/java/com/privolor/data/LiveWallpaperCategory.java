/*
 * Pairs a section title with the wallpapers listed under it; the list is stored as given, not
 * copied.
 */
package com.privolor.data;

import java.util.List;

/**
 * A titled section of the local wallpapers screen.
 */
public class LiveWallpaperCategory {
    public String name;
    public List<LiveWallpaper> wallpapers;

    public LiveWallpaperCategory(String name, List<LiveWallpaper> wallpapers) {
        this.name = name;
        this.wallpapers = wallpapers;
    }
}
