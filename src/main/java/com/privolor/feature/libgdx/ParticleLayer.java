/*
 * Draws particle effects with one SpriteBatch through a 1080x1920 fill-Y viewport. create builds
 * the camera, viewport and batch, then reads VfxConfig: its main path starts one persistent effect
 * in the middle of the viewport, and its alternate path loads a template into a ParticleEffectPool
 * that touches draw copies from. Effect files and image folders are looked up as internal assets,
 * then as absolute paths, then under a downloads folder in the app files directory. An EffectTimer
 * is advanced every frame and decides whether a touch may spawn a new pooled effect.
 */
package com.privolor.feature.libgdx;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.privolor.utils.StringUtils;

import java.io.File;

/**
 * A LibgdxListener layer that renders ParticleEffects.
 * - Plays pooled effects on touch
 * - Plays a single persistent effect from particlePath
 */
public class ParticleLayer implements LibgdxListener {

    /**
     * Static, so every instance shares it; it is set from the first instance's context and kept
     * after that.
     */
    private static String downloadDir;

    private SpriteBatch batch;
    private TextureAtlas atlas;
    private OrthographicCamera camera;
    private Context context;

    private Viewport viewport;

    // pooling
    private ParticleEffectPool effectPool;
    private ParticleEffect templateEffect;
    /**
     * Pooled effects that are being drawn; render frees and removes each one once it is complete.
     */
    private Array<ParticleEffectPool.PooledEffect> activeEffects = new Array<>();

    // single persistent effect
    private ParticleEffect currentEffect;

    private boolean running;
    /**
     * Reused for every unprojection, so onTouch allocates nothing; the starting values are
     * overwritten before use.
     */
    private Vector3 touchPoint = new Vector3(-1000, -1000, 0);

    private EffectTimer strategy = EffectTimer.defaultPreset;
    /**
     * Set from spec.loops and spec.fullScreen; when both are true, the random branch in spawnAt
     * wins.
     */
    private boolean randomEmitters = false, sequentialEmitters = false;
    /**
     * Starts at -1 so that the first sequential spawn increments it to emitter 0.
     */
    private int emitterIndex = -1;
    private String specPath;

    public ParticleLayer(Context context, String specPath) {
        new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                float localX = e.getX();
                float localY = e.getY();
                float glY = Gdx.graphics.getHeight() - 1 - localY;
                spawnAt(localX, glY);
                return true;
            }
        };
        this.context = context;
        this.specPath = specPath;
        resolveDownloadDir();
    }

    private void startSingleEffect(EffectSpec spec) {
        try {
            // An empty path stops drawing the current effect and loads nothing.
            if (StringUtils.isEmpty(spec.particlePath)) {
                stopCurrent();
                return;
            }

            // For a path such as "fire.p" this tries the internal asset, then the absolute file,
            // then downloadDir/fire.p; the last handle is used even when missing, so a failed load
            // ends in the catch.
            FileHandle effectFile = Gdx.files.internal(spec.particlePath);
            if (!effectFile.exists()) effectFile = Gdx.files.absolute(spec.particlePath);
            if (!effectFile.exists()) {
                effectFile = Gdx.files.absolute(downloadDir + File.separator + spec.particlePath);
            }

            FileHandle imagesDir = null;
            if (StringUtils.isNotEmpty(spec.folder)) {
                imagesDir = Gdx.files.internal(spec.folder);
                if (!imagesDir.exists()) imagesDir = Gdx.files.absolute(spec.folder);
                if (!imagesDir.exists()) {
                    imagesDir = Gdx.files.absolute(downloadDir + File.separator + spec.folder);
                }
            }

            // The atlas is used when no folder is given or when the folder exists in none of the
            // three places.
            boolean useAtlas = !StringUtils.isNotEmpty(spec.folder) || !imagesDir.exists();
            ParticleEffect effect = new ParticleEffect();
            if (useAtlas) {
                effect.load(effectFile, atlas);
            } else {
                effect.load(effectFile, imagesDir);
            }

            // With the 1080x1920 world the effect is placed at (540, 960).
            effect.setPosition(camera.viewportWidth / 2f, camera.viewportHeight / 2f);
            effect.start();

            // The previous effect is told to stop emitting before the reference is replaced.
            if (currentEffect != null) {
                currentEffect.allowCompletion();
            }
            currentEffect = effect;
        } catch (Exception ignored) {}
    }

    private void loadPooledEffects(EffectSpec spec) {
        try {
            // With no particle path, or with a water-shader spec, the pool and template are
            // released instead of loaded.
            if (StringUtils.isEmpty(spec.particlePath) || spec.waterShader) {
                releasePool();
                return;
            }

            // The old objects are kept until the new template has loaded; if loading throws, the
            // old pool stays in use.
            ParticleEffect oldTemplate = templateEffect;
            ParticleEffectPool oldPool = effectPool;
            Array<ParticleEffectPool.PooledEffect> oldActive = activeEffects;

            FileHandle effectFile = Gdx.files.internal(spec.particlePath);
            if (!effectFile.exists()) effectFile = Gdx.files.absolute(spec.particlePath);
            if (!effectFile.exists()) {
                effectFile = Gdx.files.absolute(downloadDir + File.separator + spec.particlePath);
            }

            FileHandle imagesDir = null;
            if (StringUtils.isNotEmpty(spec.folder)) {
                imagesDir = Gdx.files.internal(spec.folder);
                if (!imagesDir.exists()) imagesDir = Gdx.files.absolute(spec.folder);
                if (!imagesDir.exists()) {
                    imagesDir = Gdx.files.absolute(downloadDir + File.separator + spec.folder);
                }
            }

            boolean useAtlas = !StringUtils.isNotEmpty(spec.folder) || !imagesDir.exists();
            ParticleEffect newTemplate = new ParticleEffect();
            if (useAtlas) {
                newTemplate.load(effectFile, atlas);
            } else {
                newTemplate.load(effectFile, imagesDir);
            }
            templateEffect = newTemplate;

            // The pool starts with room for 30 effects and keeps at most 100 freed ones.
            effectPool = new ParticleEffectPool(templateEffect, 30, 100);
            activeEffects = new Array<>();
            if (spec.emitter != null) {
                strategy = spec.emitter;
            } else {
                strategy = EffectTimer.defaultPreset;
            }
            // The timer is reset so that limits from the previous spec do not carry over.
            strategy.reset();
            randomEmitters = spec.loops;
            sequentialEmitters = spec.fullScreen;

            // release old ones
            freeAll(oldActive);
            clearPool(oldPool);
            if (oldTemplate != null) oldTemplate.dispose();
        } catch (Exception ignored) {}
    }

    public void loadPoolAsync(final EffectSpec spec) {
        // Posted because loading textures needs the GL thread.
        Gdx.app.postRunnable(() -> loadPooledEffects(spec));
    }

    // ---------------- LibGDX lifecycle ----------------

    @Override
    public void create() {
        camera = new OrthographicCamera();
        viewport = new ScalingViewport(Scaling.fillY, 1080, 1920, camera);
        // Passing true centres the camera on the world.
        viewport.apply(true);
        batch = new SpriteBatch();
        applySpec();
        running = true;
    }

    @Override
    public void dispose() {
        // Active effects go back to the pool before it is cleared, then the GL resources are
        // released.
        freeAll(activeEffects);
        clearPool(effectPool);
        if (batch != null) batch.dispose();
        if (templateEffect != null) templateEffect.dispose();
        if (currentEffect != null) currentEffect.dispose();
        if (atlas != null) atlas.dispose();
    }

    @Override public void pause() { running = false; }
    @Override public void resume() { running = true; }

    @Override
    public void render() {
        // Set false by pause, so nothing is drawn or advanced while paused.
        if (!running) return;

        float delta = Gdx.graphics.getDeltaTime();
        viewport.apply();
        batch.setProjectionMatrix(camera.combined);

        batch.begin();
        // render persistent effect
        if (currentEffect != null) {
            currentEffect.draw(batch, delta);
        }

        // The timer advances once per frame here, between the persistent and the pooled draws.
        strategy.update(delta);

        // render pooled effects
        for (int i = activeEffects.size - 1; i >= 0; i--) {
            // The loop runs backwards, so removeIndex does not shift entries that are still
            // unvisited.
            ParticleEffectPool.PooledEffect effect = activeEffects.get(i);
            effect.draw(batch, delta);
            if (effect.isComplete()) {
                effect.free();
                activeEffects.removeIndex(i);
            }
        }
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        // This recomputes the viewport's screen area, and passing true again re-centres the
        // camera.
        viewport.update(width, height);
        viewport.apply(true);
    }

    private void stopCurrent() {
        if (currentEffect != null) {
            currentEffect.allowCompletion();
            currentEffect = null;
        }
    }

    // Release pooled effects and template.

    private void releasePool() {
        // Fields are cleared before the old objects are freed, so render never sees a
        // half-released pool.
        ParticleEffect oldTemplate = templateEffect;
        ParticleEffectPool oldPool = effectPool;
        Array<ParticleEffectPool.PooledEffect> oldActive = activeEffects;

        templateEffect = null;
        effectPool = null;
        activeEffects = new Array<>();

        freeAll(oldActive);
        clearPool(oldPool);
        if (oldTemplate != null) oldTemplate.dispose();
    }

    private void applySpec() {
        VfxConfig config = VfxConfig.load(specPath);

        // Both paths may be set; the persistent effect and the pool are then both active.
        if (config.hasPath()) {
            EffectSpec effect = EffectCatalog.findEffect(config.path);
            startSingleEffect(effect);
        }
        if (config.hasAlternatePath()) {
            EffectSpec effect = EffectCatalog.findEffect(config.alternatePath);
            loadPooledEffects(effect);
        }
    }

    public void playEffectAsync(final EffectSpec spec) {
        Gdx.app.postRunnable(() -> startSingleEffect(spec));
    }

    public void onTouch(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        touchPoint.x = x;
        touchPoint.y = y;
        // Screen coordinates become world coordinates; unproject also flips y from the top-down
        // screen origin.
        Vector3 world = viewport.unproject(touchPoint);
        spawnAt(world.x, world.y);
    }

    private void spawnAt(float x, float y) {
        if (effectPool == null) return;
        // The timer gets the touch position even when this call does not spawn.
        strategy.setPosition(x, y);
        // Returns while the timer is still running, which limits how fast touches can spawn
        // effects.
        if (!strategy.isFinished()) return;

        ParticleEffectPool.PooledEffect effect = effectPool.obtain();
        if (randomEmitters) {
            Array<ParticleEmitter> emitters = effect.getEmitters();
            emitters.clear();

            ParticleEmitter templateClone =
                    templateEffect.getEmitters().random();
            // The emitter is copied so that reset and playback never change the template's
            // emitter.
            ParticleEmitter copy = new ParticleEmitter(templateClone);
            copy.reset();
            emitters.add(copy);
        } else if (sequentialEmitters) {
            Array<ParticleEmitter> emitters = effect.getEmitters();
            emitters.clear();

            Array<ParticleEmitter> emitterList = templateEffect.getEmitters();
            // With three emitters, successive spawns use 0, 1, 2, 0, and so on.
            emitterIndex++;
            if (emitterIndex < 0) {
                emitterIndex = 0;
            }
            if (emitterIndex >= emitterList.size) {
                emitterIndex = 0;
            }

            ParticleEmitter templateClone = emitterList.get(emitterIndex);
            ParticleEmitter copy = new ParticleEmitter(templateClone);

            copy.reset();
            emitters.add(copy);
        }
        effect.setPosition(x, y);
        activeEffects.add(effect);
        // Restarting the timer blocks further spawns until it finishes again, measured from this
        // point.
        strategy.restart();
        strategy.setOrigin(x, y);
    }

    private void freeAll(Array<ParticleEffectPool.PooledEffect> list) {
        if (list == null) return;
        // The list itself is not emptied; each caller replaces it with a new Array afterwards.
        for (int i = list.size - 1; i >= 0; i--) {
            list.get(i).free();
        }
    }

    private void clearPool(ParticleEffectPool pool) {
        if (pool != null) pool.clear();
    }

    private void resolveDownloadDir() {
        // Only resolve if not already set
        if (StringUtils.isEmpty(downloadDir)) {
            downloadDir = new File(context.getFilesDir(), "downloads").getAbsolutePath();
        }
    }
}
