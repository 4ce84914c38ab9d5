/*
 * Rx mapping function that returns the wallpaper config unchanged, first copying a non-empty
 * top-themes list into ReadTopNewJson as the TOP source.
 */
package com.privolor.feature.themes;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.data.WallpapersConfig;

import io.reactivex.functions.Function;

public final class TopConfigMapper implements Function {
    public static final TopConfigMapper INSTANCE = new TopConfigMapper();

    private TopConfigMapper() {}

    @Override
    public final Object apply(Object config_) {
        // The raw Function type takes Object, so the input is cast; anything other than a
        // WallpapersConfig throws ClassCastException.
        WallpapersConfig config = (WallpapersConfig) config_;
        if (config != null && !config.getTopThemes().isEmpty()) {
            ReadTopNewJson.GetInstance().updateWith(config.getTopThemes(), ReadTopNewJson.Source.TOP);
        }
        return config;
    }
}
