/*
 * A second wallpaper service that behaves like its parent except that getPathKey names a different
 * preference key for its theme folder.
 */
package com.libgdx.test;

import com.privolor.service.WaveLiveWallpaper;

/**
 * The second live wallpaper service, which WallpaperApplyHelper sends the system picker to when
 * WallpaperPrefs.isAlternate is set. It draws the theme folder stored under
 * "wallpaper_disk_path_alternate".
 */
public class LibGdxLiveWallpaperAlternate extends WaveLiveWallpaper {

    @Override
    protected String getPathKey() {
        return "wallpaper_disk_path_alternate";
    }
}
