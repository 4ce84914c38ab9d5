/*
 * A libGDX fragment that renders one downloaded wallpaper theme with WallpaperEngine and passes
 * touches on to it. newInstance stores the theme's package name in the arguments, and onCreateView
 * builds the theme path from that name under the downloaded themes folder.
 */
package com.privolor.wallpaper.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.privolor.app.ThemeFileUtils;
import com.privolor.service.WallpaperEngine;

import java.io.File;

public class LibgdxWallpaperFragment extends AndroidXFragmentApplication {

    private WallpaperEngine wallpaperView;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touches that arrive before the engine exists are ignored. Returning false lets the
            // view's own touch handling run as well.
            if (wallpaperView == null) return false;
            wallpaperView.onTouchEvent(motionEvent);
            return false;
        }
    };

    private String getWallpaperPackageName() {
        Bundle fragmentArguments = getArguments();
        String deleteCol = "";
        // Missing arguments or a missing key give an empty name, so the path ends with the theme
        // folder and a trailing slash.
        if (fragmentArguments == null) return deleteCol;
        if (!fragmentArguments.containsKey("arg_wallpaper_packagename")) return deleteCol;

        return getArguments().getString("arg_wallpaper_packagename", deleteCol);
    }

    public static LibgdxWallpaperFragment newInstance(String wallpaperPackageName) {
        LibgdxWallpaperFragment fragment = new LibgdxWallpaperFragment();
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_packagename", wallpaperPackageName);
        // The fragment framework keeps the arguments, so the name survives recreation of the
        // fragment.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        File themeDir = ThemeFileUtils.getFilesSubdir(getContext(), "downloadedThemes/");
        // For a name "x", the path is the theme folder's absolute path followed by "/x".
        String wallpaperPath = themeDir.getAbsolutePath() + "/" + getWallpaperPackageName();
        wallpaperView = new WallpaperEngine(getContext(), wallpaperPath);
        View view = initializeForView(wallpaperView);
        view.setOnTouchListener(touchListener);
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
