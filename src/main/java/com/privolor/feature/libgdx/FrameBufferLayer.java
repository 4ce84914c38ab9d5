/*
 * Drives a BufferRenderer that draws into a FrameBuffer set from outside, following the libGDX
 * lifecycle calls it receives. On create it reads the VfxConfig at specPath and asks for the
 * renderer only when the alternate path names the water-shader touch entry of EffectCatalog. The
 * renderer is built later on the GL thread, so a resize that arrives first is stored and replayed
 * once it exists. Nothing is drawn until the renderer, the frame buffer and the ready flag are all
 * set.
 */
package com.privolor.feature.libgdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

public class FrameBufferLayer implements LibgdxListener {
    private BufferRenderer layer;
    private FrameBuffer frameBuffer;
    private boolean ready;
    private int width, height;
    /**
     * Set when resize runs before the posted runnable in initLayer has built the renderer.
     */
    private boolean resizePending;
    private String specPath;

    public FrameBufferLayer(String specPath) {
        this.specPath = specPath;
    }

    @Override
    public void create() {
        applySpec();
    }

    private void applySpec() {
        VfxConfig config = VfxConfig.load(specPath);
        boolean shaderFlag = config.hasAlternatePath() && EffectCatalog.waterShaderTouch.name.equals(config.alternatePath);
        if (shaderFlag) {
            initLayer();
        }
    }

    @Override
    public void dispose() {
        if (layer != null) {
            layer.dispose();
        }
    }

    @Override
    public void pause() {
    }

    public void forwardTouch(float vx, float vy) {
        if (layer != null) {
            layer.touch(vx, vy);
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void render() {
        // Skips the frame while any of the three is missing, so setFrameBuffer and initLayer may
        // happen in either order.
        if (layer != null && frameBuffer != null && ready) {
            layer.update(Gdx.graphics.getDeltaTime());
            layer.render(frameBuffer);
        }
    }

    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;

        if (layer == null) {
            resizePending = true;
        } else {
            layer.resize(width, height);
        }
    }

    @Override
    public void resume() {
    }

    public void setFrameBuffer(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void initLayer() {
        // Posted to the GL thread because the renderer is created there; ready turns true only
        // after that runnable runs.
        Gdx.app.postRunnable(() -> {
            // Repeated initLayer calls keep the existing renderer and only set ready again.
            if (layer == null) {
                layer = new BufferRenderer();

                if (resizePending) {
                    layer.resize(width, height);
                }
            }
            ready = true;
        });
    }
}
