/*
 * Hosts a WallpaperEngine inside a libgdx fragment to preview a stored theme. newInstance stores
 * the theme package name and auto-created flag as arguments; onCreateView turns them into a theme
 * directory, creates the engine and passes it to initializeForView, which supplies the view.
 * Touches on that view go to the engine and then to touchSubject, which getTouchEvents exposes as
 * an Observable.
 */
package com.privolor.feature.libgdx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.privolor.app.ThemeFileUtils;
import com.privolor.service.WallpaperEngine;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LibgdxPreviewFragment extends AndroidXFragmentApplication {

    private WallpaperEngine engine;



    /**
     * A PublishSubject gives each subscriber only events sent after it subscribes; nothing is
     * buffered.
     */
    private PublishSubject<MotionEvent> touchSubject = PublishSubject.create();


    @Override
    public void onResume() {
        super.onResume();
    }

    public static LibgdxPreviewFragment newInstance(String packageName, boolean isAutoCreated) {
        LibgdxPreviewFragment tile = new LibgdxPreviewFragment();
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_packagename", packageName);
        args.putBoolean("arg_wallpaper_is_autocreated", isAutoCreated);
        tile.setArguments(args);
        return tile;
    }


    private String getWallpaperPackageName() {
        Bundle args = getArguments();
        // Missing arguments or a missing key yield an empty name rather than null.
        if (args == null) return "";
        if (!args.containsKey("arg_wallpaper_packagename")) return "";
        return getArguments().getString("arg_wallpaper_packagename", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean isAutoCreated = getArguments() != null && getArguments().getBoolean("arg_wallpaper_is_autocreated", false);
        String dirName = isAutoCreated ? "autocreatedThemes/" : "downloadedThemes/";
        // Auto-created and downloaded themes live under separate files subdirectories, with the
        // package name as the last path part.
        String themePath = ThemeFileUtils.getFilesSubdir(getContext(), dirName).getAbsolutePath() + "/" + getWallpaperPackageName();

        // The engine exists only after onCreateView, and addEffect and setBackgroundEffect need it set.
        engine = new WallpaperEngine(getContext(), themePath);

         View v = initializeForView(engine);
            v.setOnTouchListener(touchListener);
            v.setClickable(true);
            v.setFocusable(true);
        return v;
    }


    public void addEffect(EffectSpec effect) {
        engine.addEffect(effect);
    }
    public void setBackgroundEffect(EffectSpec effect) {
        engine.setBackgroundEffect(effect);
    }

    public Observable<MotionEvent> getTouchEvents() {
        return touchSubject;
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches arriving before onCreateView has created the engine are ignored and not
            // published.
            if (engine == null) return false;
            engine.onTouchEvent(event);
            touchSubject.onNext(event);
            // Returning false leaves the event unconsumed, so the clickable view still runs its
            // own touch handling.
            return false;
        }

    };
}
