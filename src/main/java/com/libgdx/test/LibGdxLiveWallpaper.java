package com.libgdx.test;

import com.privolor.service.WaveLiveWallpaper;

/**
 * The live wallpaper service the system picker is sent to for the main wallpaper. It draws the
 * theme folder stored under "wallpaper_disk_path".
 */
public class LibGdxLiveWallpaper extends WaveLiveWallpaper {
}
