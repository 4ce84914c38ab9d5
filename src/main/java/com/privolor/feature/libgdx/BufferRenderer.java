/*
 * Applies a ripple post-effect. The caller renders the scene into a FrameBuffer, then calls render
 * to draw its texture full screen through the shader. touch restarts the ripple at a point and
 * update advances its clock. resize must run before the first render, so that the projection and
 * the aspect ratio match the screen.
 */
package com.privolor.feature.libgdx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Water shader touch effect: draws the scene captured in a FrameBuffer to the screen with a ripple
 * spreading from the last touch and fading out. Must be created and used on the render thread.
 */
public class BufferRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
            + "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
            + "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "  v_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
            + "  v_texCoords = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
            + "  gl_Position = u_projTrans * " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
            + "}\n";

    /**
     * Each texture lookup is shifted away from the centre by sin(dist*40 - t*8) damped by
     * exp(-1.5t) over time and by exp(-6*dist) over distance, at most 0.02 of the texture.
     * Example: at t = 0 and dist = 0.1 the damping is about 0.55, so the shift is up to about
     * 0.011. d.x is scaled by the aspect ratio so the rings stay round.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_ES\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform vec2 u_center;\n"
            + "uniform float u_time;\n"
            + "uniform float u_aspect;\n"
            + "void main() {\n"
            + "  vec2 d = v_texCoords - u_center;\n"
            + "  d.x *= u_aspect;\n"
            + "  float dist = length(d);\n"
            + "  float wave = sin(dist * 40.0 - u_time * 8.0) * exp(-u_time * 1.5) * exp(-dist * 6.0) * 0.02;\n"
            + "  vec2 dir = dist > 0.0 ? d / dist : vec2(0.0);\n"
            + "  gl_FragColor = v_color * texture2D(u_texture, v_texCoords + dir * wave);\n"
            + "}\n";

    private final ShaderProgram shader;
    private final SpriteBatch batch;
    private float centerX = 0.5f, centerY = 0.5f;
    /** Seconds since the last touch; starts large so nothing ripples before the first touch. */
    private float time = 100f;
    private int width, height;

    public BufferRenderer() {
        shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // If compiling fails, passing null makes SpriteBatch use its default shader, so the scene
        // still draws without a ripple; the batch is sized for the one sprite drawn per frame.
        batch = new SpriteBatch(1, shader.isCompiled() ? shader : null);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // The projection is in pixels, so the draw below covers 0..width by 0..height.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
    }

    /** Starts a ripple at (x, y), given as fractions of the screen with y pointing up. */
    public void touch(float x, float y) {
        centerX = x;
        centerY = y;
        time = 0;
    }

    public void update(float delta) {
        time += delta;
    }

    public void render(FrameBuffer frameBuffer) {
        Texture texture = frameBuffer.getColorBufferTexture();
        batch.begin();
        // Uniforms are set after begin, which binds the shader, and only if the shader compiled.
        if (shader.isCompiled()) {
            shader.setUniformf("u_center", centerX, centerY);
            shader.setUniformf("u_time", time);
            // Avoids division by zero before resize; for example, 1080x1920 gives 0.5625.
            shader.setUniformf("u_aspect", height > 0 ? (float) width / height : 1f);
        }
        // Frame buffer textures are stored bottom-up, so they are drawn flipped.
        batch.draw(texture, 0, 0, width, height, 0, 0, texture.getWidth(), texture.getHeight(), false, true);
        batch.end();
    }

    public void dispose() {
        batch.dispose();
        shader.dispose();
    }
}
