/*
 * Compares the system's current live wallpaper component against this package and
 * UnityWallpaperService.
 */
package com.privolor.livewallpaper.unity;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

/**
 * Queries about the system wallpaper.
 */
public class WallpaperUtility {

    /** True when this app's Unity live wallpaper is the current system wallpaper. */
    public static boolean isULWActive(Context context) {
        // The info is null for a static image wallpaper, which gives false; the package and the
        // service class must both match.
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        return info != null
                && context.getPackageName().equals(info.getPackageName())
                && UnityWallpaperService.class.getName().equals(info.getServiceName());
    }
}
