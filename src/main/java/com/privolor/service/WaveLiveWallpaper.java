/*
 * Runs the app's live wallpaper as a libGDX wallpaper service whose listener wraps a replaceable
 * WallpaperEngine. Other parts of the app ask for a reload by broadcasting ACTION_UPDATE within
 * the app's package. The receiver only raises a volatile flag; the render thread does the swap at
 * the start of its next frame, disposing the old engine, building a new one from the current prefs
 * path and replaying the last known size. resume also checks auto switching, which writes the next
 * wallpaper's path into the prefs and raises the same flag.
 */
package com.privolor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.data.LiveWallpaper;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.prefs.WallpaperPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live wallpaper service: draws the theme folder stored in WallpaperPrefs under
 * getPathKey() through a WallpaperEngine. The app tells it to reload with applyWallpaper,
 * resetWallpaper and updateWallpaperService. With auto switching on, each time the wallpaper
 * becomes visible after the chosen delay it moves on to the next installed wallpaper.
 */
public class WaveLiveWallpaper extends AndroidLiveWallpaperService {

    static final String ACTION_UPDATE = "com.privolor.service.action.UPDATE_WALLPAPER";
    static final String EXTRA_PATH_KEY = "extra_path_key";

    /** Reloads the wallpaper service whose path is stored under wallpaperPathKey. */
    public static void applyWallpaper(Context context, String wallpaperPathKey) {
        sendUpdate(context, wallpaperPathKey);
    }

    /** Reloads every wallpaper service after its wallpaper was cleared. */
    public static void resetWallpaper(Context context) {
        // A null key matches every receiver in onReceive, so every running service reloads.
        sendUpdate(context, null);
    }

    /** Makes every wallpaper service read its settings (wallpaper, auto switching) again. */
    public static void updateWallpaperService(Context context) {
        sendUpdate(context, null);
    }

    private static void sendUpdate(Context context, String wallpaperPathKey) {
        Intent intent = new Intent(ACTION_UPDATE);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PATH_KEY, wallpaperPathKey);
        context.sendBroadcast(intent);
    }

    private final ReloadingListener listener = new ReloadingListener();

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null key reloads every service. A non-null key reloads only the service whose
            // getPathKey returns it, so an override with another key ignores updates meant for
            // this one.
            String key = intent.getStringExtra(EXTRA_PATH_KEY);
            if (key == null || key.equals(getPathKey())) {
                // Only the flag is set here. The engine is replaced in render, on the render
                // thread, where its GL resources live.
                listener.reloadPending = true;
            }
        }
    };

    /** The WallpaperPrefs key of the theme folder this service draws. */
    protected String getPathKey() {
        return "wallpaper_disk_path";
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE));
        initialize(listener, new AndroidApplicationConfiguration());
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException ignored) {
            // onCreateApplication never ran
        }
        super.onDestroy();
    }

    private WallpaperEngine createEngine() {
        String path = WallpaperPrefs.getValue(this, getPathKey());
        // Called only from create and from the reload in render, so every engine is built and
        // created on the render thread.
        return new WallpaperEngine(this, path == null ? "" : path);
    }

    /** Moves on to the next installed (non-Unity) wallpaper when auto switching is due. */
    private boolean switchIfDue() {
        // Three multiprocess prefs drive this: the enabled flag, the last switch time and the
        // delay, both in milliseconds. For example, with a delay of 3600000 and a last change 30
        // minutes ago, now - lastChange is 1800000, below the delay, so nothing switches.
        if (!MultiprocessPreferences.getBoolean(this, "prefs_switching_wallpapers_enabled")) return false;
        long now = System.currentTimeMillis();
        long lastChange = MultiprocessPreferences.getLong(this, "prefs_switched_wallpapers_last_change_millis");
        if (now - lastChange < MultiprocessPreferences.getLong(this, "prefs_switching_wallpapers_delay")) return false;
        List<LiveWallpaper> candidates = new ArrayList<>();
        List<LiveWallpaper> installed = InstalledWallpaperRepository.getInstance().getInstalledWallpapers();
        // The list is copied under its own lock, so candidates is a stable snapshot for the rest
        // of the method.
        synchronized (installed) {
            for (LiveWallpaper wallpaper : installed) {
                if (!wallpaper.isTypeUnity()) candidates.add(wallpaper);
            }
        }
        // With fewer than two candidates there is nothing to switch to, and the last-change time
        // is left unchanged.
        if (candidates.size() < 2) return false;
        int current = -1;
        for (int i = 0; i < candidates.size(); i++) {
            // The last selected candidate wins. If none is selected, current stays -1 and the next
            // one is index 0. For example, with 3 candidates and index 2 selected, (2 + 1) % 3
            // gives 0, wrapping to the first.
            if (candidates.get(i).isSelected(this)) current = i;
        }
        LiveWallpaper next = candidates.get((current + 1) % candidates.size());
        // Only the prefs change here. The new engine is built later, when render sees the pending
        // flag and createEngine reads this path.
        WallpaperPrefs.putString(this, getPathKey(), next.getPath());
        WallpaperPrefs.putString(this, "wallpaper_shortname", next.shortName);
        // Stamped only on a real switch, so the delay counts from the last switch, not from the
        // last check.
        MultiprocessPreferences.putLong(this, "prefs_switched_wallpapers_last_change_millis", now);
        return true;
    }

    /** Holds the current WallpaperEngine and replaces it on the render thread when asked to. */
    private class ReloadingListener implements ApplicationListener, AndroidWallpaperListener {
        /**
         * Raised by the receiver and by resume, and read and cleared in render. volatile makes a
         * write from the receiver's thread visible to the next frame.
         */
        volatile boolean reloadPending;
        private WallpaperEngine engine;
        /**
         * The last size from resize. It is replayed on a reloaded engine, because no new resize
         * arrives when only the engine changes.
         */
        private int width, height;

        @Override
        public void create() {
            engine = createEngine();
            engine.create();
        }

        @Override
        public void resize(int width, int height) {
            this.width = width;
            this.height = height;
            engine.resize(width, height);
        }

        @Override
        public void render() {
            if (reloadPending) {
                // Cleared before the swap, so a request arriving during it raises the flag again
                // and triggers one more reload on the next frame.
                reloadPending = false;
                engine.dispose();
                engine = createEngine();
                engine.create();
                // Skipped while the size is still 0 before the first resize; the framework's first
                // resize then reaches the new engine directly.
                if (width > 0 && height > 0) engine.resize(width, height);
            }
            engine.render();
        }

        @Override
        public void pause() {
            engine.pause();
        }

        @Override
        public void resume() {
            // A due switch only flags a reload. The current engine still resumes and draws until
            // the next render swaps it.
            if (switchIfDue()) reloadPending = true;
            engine.resume();
        }

        @Override
        public void dispose() {
            engine.dispose();
        }

        @Override
        public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            engine.offsetChange(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void previewStateChange(boolean isPreview) {
            engine.previewStateChange(isPreview);
        }

        @Override
        public void iconDropped(int x, int y) {
        }
    }
}
