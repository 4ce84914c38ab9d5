package com.privolor.app;

/**
 * Marker interface with no members, implemented by WallpaperStore.
 */
public interface WallpaperHolder {
}
