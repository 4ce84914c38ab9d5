/*
 * Composes each live wallpaper frame from three parts in a fixed order: a scene chosen from the
 * theme's config type, a frame-buffer layer for the water shader, and a particle layer. Lifecycle
 * calls fan out to all three. render draws the scene first, then the shader layer, then the
 * particles, so particles sit on top. While the shader layer reports ready, the engine owns a
 * screen-sized FrameBuffer; it creates it lazily in render, hands it to the scene and the shader
 * layer, and drops it on every resize and on dispose.
 */
package com.privolor.service;

import android.content.Context;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.privolor.feature.libgdx.EffectSpec;
import com.privolor.feature.libgdx.FrameBufferLayer;
import com.privolor.feature.libgdx.LibgdxListener;
import com.privolor.feature.libgdx.ParticleLayer;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Draws a theme folder with its visual effects: the scene (ParallaxView for parallax themes,
 * otherwise the theme's preview picture), then the water shader touch effect, then the particle
 * effects. The effects start from the theme's vfx.json and can be changed while it runs.
 */
public class WallpaperEngine implements LibgdxListener, AndroidWallpaperListener {

    private final BaseWallpaper scene;
    private final FrameBufferLayer frameBufferLayer;
    private final ParticleLayer particleLayer;
    /**
     * Owned by the engine: created in render at the current screen size and disposed in resize and
     * dispose. It is null until the shader is first ready and again after every size change.
     */
    private FrameBuffer frameBuffer;

    public WallpaperEngine(Context context, String themePath) {
        JSONObject model = readConfig(themePath);
        // Any type starting with "parallax" picks ParallaxView. An empty model has type ""
        // (optString's default) and gets PreviewWallpaper.
        scene = model.optString("type").startsWith("parallax")
                ? new ParallaxView(themePath, model, context)
                : new PreviewWallpaper(themePath, model, context);
        frameBufferLayer = new FrameBufferLayer(themePath);
        particleLayer = new ParticleLayer(context, themePath);
    }

    /** The theme's config.json, or an empty model when it is missing or invalid. */
    private static JSONObject readConfig(String themePath) {
        // A null read gives an empty model without parsing. Text that is not a JSON object throws,
        // is logged, and also gives an empty model.
        String json = FileUtils.readFile(themePath + File.separator + "config.json");
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (Exception e) {
            CrashReporter.logException(e);
            return new JSONObject();
        }
    }

    /** Makes spec the touch effect (particles or the water shader). */
    public void addEffect(EffectSpec effect) {
        // Turning the shader on initialises its layer. Any other spec marks the layer not ready,
        // so from the next render the scene draws straight to the screen; the buffer itself stays
        // until resize or dispose. The particle pool is loaded in both cases.
        if (effect.waterShader) {
            frameBufferLayer.initLayer();
        } else {
            frameBufferLayer.setReady(false);
        }
        particleLayer.loadPoolAsync(effect);
    }

    /** Replaces the background effect with spec; EffectSpec.NONE leaves none. */
    public void setBackgroundEffect(EffectSpec effect) {
        particleLayer.playEffectAsync(effect);
    }

    public void onTouchEvent(MotionEvent event) {
        scene.onTouchEvent(event);
        int action = event.getActionMasked();
        // Only down and move feed the effects. Up, cancel and the other actions reach the scene
        // alone.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            particleLayer.onTouch(event);
            // Coordinates are normalised to 0..1 with y flipped, so 0 is the bottom edge. For
            // example, a touch at (540, 480) on a 1080x1920 screen gives (0.5, 0.75). The size
            // check avoids dividing by zero before graphics are set up.
            if (Gdx.graphics != null && Gdx.graphics.getWidth() > 0 && Gdx.graphics.getHeight() > 0) {
                frameBufferLayer.forwardTouch(event.getX() / Gdx.graphics.getWidth(),
                        1f - event.getY() / Gdx.graphics.getHeight());
            }
        }
    }

    @Override
    public void create() {
        scene.create();
        frameBufferLayer.create();
        particleLayer.create();
    }

    @Override
    public void resize(int width, int height) {
        // The old buffer has the old screen size. Dropping it lets the next render build one at
        // the new size.
        disposeFrameBuffer();
        scene.resize(width, height);
        frameBufferLayer.resize(width, height);
        particleLayer.resize(width, height);
    }

    @Override
    public void render() {
        // The scene goes through the frame buffer only while the water shader is on.
        if (frameBufferLayer.isReady() && frameBuffer == null) {
            // Created in render rather than in resize, at the size Gdx.graphics reports at that
            // moment.
            frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
            frameBufferLayer.setFrameBuffer(frameBuffer);
        }
        // The buffer is passed on every frame, so a shader switched off while running sends the
        // scene back to the screen on the next frame.
        scene.setFrameBuffer(frameBufferLayer.isReady() ? frameBuffer : null);
        scene.render();
        // The shader layer runs after the scene has filled the buffer for this frame.
        frameBufferLayer.render();
        particleLayer.render();
    }

    @Override
    public void pause() {
        scene.pause();
        frameBufferLayer.pause();
        particleLayer.pause();
    }

    @Override
    public void resume() {
        scene.resume();
        frameBufferLayer.resume();
        particleLayer.resume();
    }

    @Override
    public void dispose() {
        // Parts are disposed in reverse order of creation. The shared buffer goes last, after the
        // layer that reads it.
        particleLayer.dispose();
        frameBufferLayer.dispose();
        scene.dispose();
        disposeFrameBuffer();
    }

    private void disposeFrameBuffer() {
        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffer = null;
            // Clears the layer's reference, so it never holds a disposed buffer.
            frameBufferLayer.setFrameBuffer(null);
        }
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        scene.offsetChange(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        scene.previewStateChange(isPreview);
    }

    @Override
    public void iconDropped(int x, int y) {
    }
}
