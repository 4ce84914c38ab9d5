/*
 * Gives every wallpaper scene the libGDX application and wallpaper callbacks as empty defaults, so
 * a scene overrides only what it needs, and holds the state scenes share: the theme folder, its
 * JSON model, the Android context, two viewports and the preview flag. A scene's render wraps its
 * drawing in beginFrame and endFrame. Whether that drawing lands on the screen or in an offscreen
 * buffer depends only on what was last passed to setFrameBuffer, which WallpaperEngine sets before
 * each render. previewStateChange is the only default that keeps state, so a subclass overriding
 * it must call super to keep isPreview current.
 */
package com.privolor.service;

import android.content.Context;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import org.json.JSONObject;

/**
 * Base of the libGDX wallpaper scenes. A scene draws the theme in folder (described by model)
 * between beginFrame() and endFrame(); when a frame buffer is set (for a post effect such as the
 * water shader) the frame goes into it instead of onto the screen.
 */
public class BaseWallpaper implements ApplicationListener, AndroidWallpaperListener {

    /** The theme folder. */
    protected final String folder;
    /** The theme folder, as the parallax scene names it. */
    protected final String mBasePath;
    /**
     * The parsed theme config. WallpaperEngine passes an empty object when config.json is missing
     * or invalid, so scenes must cope with absent keys.
     */
    protected final JSONObject model;
    protected final Context context;
    /** Screen-pixel viewport for 2D scenes. */
    protected final Viewport viewport = new ScreenViewport();
    /** Keeps the world size of 3D scenes fitted to the screen. */
    protected final Viewport cameraHelper = new FitViewport(1300, 1000);
    /**
     * Set only by previewStateChange, and false until the wallpaper framework first reports the
     * state.
     */
    protected boolean isPreview;
    private FrameBuffer frameBuffer;

    public BaseWallpaper(String folder, JSONObject model, Context context) {
        this.folder = folder;
        this.mBasePath = folder;
        this.model = model;
        this.context = context;
    }

    /** Frames go into frameBuffer from the next frame on; null draws to the screen again. */
    public void setFrameBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    protected void beginFrame() {
        // beginFrame and endFrame must be called as a pair within one render, with no
        // setFrameBuffer between them, so that the buffer that was begun is the one that is ended.
        if (frameBuffer != null) frameBuffer.begin();
    }

    protected void endFrame() {
        if (frameBuffer != null) frameBuffer.end();
    }

    public void onTouchEvent(MotionEvent event) {
    }

    @Override
    public void create() {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void render() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public void iconDropped(int x, int y) {
    }
}
