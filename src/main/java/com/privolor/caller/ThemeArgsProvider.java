/*
 * Copies the chosen theme's shortname and preview video URL into navigation arguments; the gallery
 * fragment passed to the constructor is not stored.
 */
package com.privolor.caller;

import android.os.Bundle;

import com.privolor.navigation.ArgsBuilder;

class ThemeArgsProvider extends ArgsBuilder {

    final CallerTheme theme;

    ThemeArgsProvider(CallerThemesGallery fragment, CallerTheme theme) {
        this.theme = theme;
    }

    @Override
    public Bundle addThemeArguments(Bundle args) {
        args.putString("arg_wallpaper_shortname", theme.shortname);
        args.putString("arg_wallpaper_video_url", theme.preview_video);
        return args;
    }
}
