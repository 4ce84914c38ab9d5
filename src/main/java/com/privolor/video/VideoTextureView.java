/*
 * A TextureView that plays one video through a MediaPlayer drawing onto the view's own surface.
 * The setters only store the source, the looping flag and the completion listener, which are read
 * when the surface texture becomes available, so they must be set before that happens. The player
 * is created at that point and is stopped and released when the view leaves the window.
 */
package com.privolor.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    private Uri videoUri;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean looping = false;

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    }

    /**
     * Stops and releases the player before detaching, and nulls the field so a later detach does
     * not touch a released player.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture s, int width, int height) {
        // setSurface receives a Surface wrapping the new texture. Because prepare() is
        // synchronous, start() can follow it directly.
        Surface surface = new Surface(s);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setLooping(looping);
            mediaPlayer.setDataSource(getContext(), videoUri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // reset returns the player to its idle state after a call made in the wrong state.
            mediaPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
        // Returning true tells the TextureView that no more rendering happens on this texture.
        arg0.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

    }

    public void setLooping(boolean isLooping) {
        looping = isLooping;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    public void setSource(Uri uri) {
        videoUri = uri;
    }
}
