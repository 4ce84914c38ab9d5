/*
 * Carries the search result and the catalogue config as one value, so a screen can receive both at
 * once; each field is null until its setter runs.
 */
package com.privolor.data;

/**
 * The two answers the filtered themes screen shows together.
 */
public class ThemesWithFiltersContent {
    private SearchWallpapersResult searchWallpapersResult;
    private WallpapersConfig wallpapersConfig;

    public SearchWallpapersResult getSearchWallpapersResult() {
        return searchWallpapersResult;
    }

    public void setSearchWallpapersResult(SearchWallpapersResult searchWallpapersResult) {
        this.searchWallpapersResult = searchWallpapersResult;
    }

    public WallpapersConfig getWallpapersConfig() {
        return wallpapersConfig;
    }

    public void setWallpapersConfig(WallpapersConfig wallpapersConfig) {
        this.wallpapersConfig = wallpapersConfig;
    }
}
