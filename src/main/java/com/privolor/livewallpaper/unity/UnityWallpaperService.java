/*
 * A live wallpaper service whose engines all share one UnityPlayer. Surface creation and
 * destruction count the engines that have a surface: the first surface creates the player and the
 * last one destroys it. linkedEngine marks the engine whose surface the player draws to. When an
 * engine becomes visible it takes over the player and sends the wallpaper settings to Unity again;
 * the visible count decides when the player resumes or pauses. Touches are passed on only from the
 * linked engine, and memory warnings are forwarded to the player.
 */
package com.privolor.livewallpaper.unity;

import android.content.Context;
import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;
import com.privolor.app.WaveApp;
import com.privolor.config.prefs.AppPreferences;

public class UnityWallpaperService extends WallpaperService {

    /**
     * Static application context, set in onCreate and again in onCreateEngine if it is still null.
     */
    public static Context appContext;

    protected volatile com.unity3d.player.UnityPlayer unityPlayer = null;

    /**
     * Number of engines that currently have a surface; engine 1 is the one that creates the
     * player.
     */
    protected int engines = 0;
    /**
     * Number of engines currently visible; onPauseUnityEngine keeps it below engines.
     */
    protected int visibleEngines = 0;
    /**
     * Engine whose surface the Unity player renders to; it is null when no engine has a surface.
     */
    protected volatile UnityWallpaperService.UnityWallpaperEngine linkedEngine = null;

    /**
     * Zero-length array used only as the lock in setLinkedEngine; the assignment in
     * onSurfaceDestroyed does not take it.
     */
    volatile int[] sync = new int[0];

    protected void setLinkedEngine(UnityWallpaperEngine engine) {
        synchronized (sync) {
            linkedEngine = engine;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (unityPlayer != null) unityPlayer.configurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

    }

    @Override
    public Engine onCreateEngine() {
        if (appContext == null) appContext = getApplicationContext();
        return new UnityWallpaperEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (unityPlayer != null) unityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // Only the critical running level counts as low memory here; other trim levels go to super
        // alone.
        if (android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL == i && unityPlayer != null) {
            unityPlayer.lowMemory();
        }
    }

    private class UnityWallpaperEngine extends WallpaperService.Engine {

        private UnityWallpaperEngine() {
            super();
        }

        private void notifySurfaceChanged() {

            // Only the linked engine hands its surface to the player, on display index 0.
            if (linkedEngine == this) {
                //Refresh surface
                unityPlayer.displayChanged(0, getSurfaceHolder().getSurface());
            }

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }


        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            notifySurfaceChanged();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // Counting before the checks below means engines == 1 marks the first surface.
            engines++;
            setLinkedEngine(this);

            super.onSurfaceCreated(holder);
            // A count left from earlier surfaces is stale once this is the only surface, so it
            // restarts from zero.
            if (engines == 1) visibleEngines = 0;
            if (engines == 1 && unityPlayer == null) {
                unityPlayer = new UnityPlayer(getApplicationContext());
                // The link was set above, so this call attaches the new player to this engine's
                // surface.
                notifySurfaceChanged();
            }

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            engines--;
            // Detaching with a null surface and pausing keeps the player from drawing to a surface
            // that is going away.
            if (unityPlayer != null && (linkedEngine == this)) {
                unityPlayer.windowFocusChanged(false);
                unityPlayer.pause();
                unityPlayer.displayChanged(0, null);
            }

            // When the last surface is gone, the player is destroyed; the next first surface
            // builds a new one.
            if (engines == 0) {
                linkedEngine = null;
                if (unityPlayer != null) unityPlayer.destroy();
                unityPlayer = null;
            }

            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {

            // Touches on an engine that does not own the player are dropped.
            if (linkedEngine != this) return;

            if (unityPlayer != null) unityPlayer.injectEvent(event);
        }

        private void initializeUnityWallpaper()
        {
            Context context = getApplicationContext();
            // Preview engines read the preview path and shortname, so a previewed wallpaper can
            // differ from the set one.
            String path = isPreview() ? AppPreferences.getUnityWallpaperPreviewPath(context) : AppPreferences.getUnityWallpaperPath(context);
            String shortname = isPreview() ? AppPreferences.getUnityWallpaperPreviewShortname(context) : AppPreferences.getUnityWallpaperShortname(context);

            // Four setters go to the AndroidWallpaperManager object first, and the load request is
            // sent last.
            UnityPlayer.UnitySendMessage("AndroidWallpaperManager", "SetWallpaperShortname", shortname);
            UnityPlayer.UnitySendMessage("AndroidWallpaperManager", "SetWallpaperBundleFile", "wallpaperbundle");
            UnityPlayer.UnitySendMessage("AndroidWallpaperManager", "SetWallpaperVideoFile", "video");
            UnityPlayer.UnitySendMessage("AndroidWallpaperManager", "SetWallpaperPath", path);
            UnityPlayer.UnitySendMessage("AndroidWallpaperManager", "LoadWallpaperFromAssetBundle", "");
        }

        private void onResumeUnityEngine() {
            visibleEngines++;

            // A null link means no surface exists, so there is also no player to resume.
            if (linkedEngine == null) return;

            // Here the player moves from another engine: it is paused and detached from the old
            // surface, then attached to this one. If another engine is still visible, for example
            // home at 1 and a preview opening at 2, it resumes at once, because the check below
            // only fires at 1.
            if (linkedEngine != this) {
                setLinkedEngine(this);
                unityPlayer.windowFocusChanged(false);
                unityPlayer.pause();
                unityPlayer.displayChanged(0, null);
                notifySurfaceChanged();
                if (visibleEngines > 1) {
                    unityPlayer.resume();
                    unityPlayer.windowFocusChanged(true);
                }
            } else {
                notifySurfaceChanged();
            }

            if (visibleEngines == 1) {
                unityPlayer.resume();
                unityPlayer.windowFocusChanged(true);
            }
            // Every engine that becomes visible sends the wallpaper settings again, chosen by
            // isPreview.
            initializeUnityWallpaper();

        }

        private void onPauseUnityEngine() {
            visibleEngines--;

            // Clamps extra hide events. For example, with engines 1 and visibleEngines 2, the
            // decrement gives 1, and 1 >= 1 resets it to 0.
            if (visibleEngines >= engines) {
                visibleEngines = Math.max(engines - 1, 0);
            }

            // The player pauses only when no engine is visible; a non-null link means the player
            // exists.
            if (linkedEngine != null && visibleEngines == 0) {
                unityPlayer.windowFocusChanged(false);
                unityPlayer.pause();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            super.onVisibilityChanged(visible);
            // During a preview, while WallpaperUtility.isULWActive is true, WaveApp.isForeground
            // follows this engine's visibility.
            if (isPreview() && WallpaperUtility.isULWActive(getApplicationContext())) WaveApp.isForeground = visible;
            if (visible) {
                onResumeUnityEngine();
            } else {
                onPauseUnityEngine();
            }
        }

    }
}
