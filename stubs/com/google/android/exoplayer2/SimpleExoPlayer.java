// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.SimpleExoPlayer. It decodes nothing
// and renders no frame: it keeps the player state (prepared source, play-when-ready, playback
// state, position, repeat mode, volume, surface) and reports each change to the registered
// listeners on the main thread, as the real player does. prepare() goes to BUFFERING at once and
// to READY on the next main-loop turn; the position advances with the clock while READY and
// playing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    /** The deprecated 2.9 name of the video listener; called only for video frames, so never here. */
    public interface VideoListener {
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {
        }

        default void onRenderedFirstFrame() {
        }

        default void onSurfaceSizeChanged(int width, int height) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    private MediaSource mediaSource;
    private SurfaceView surfaceView;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private float volume = 1f;
    private long positionMs;
    private long positionSinceMs;
    private boolean released;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        if (released) return;
        this.mediaSource = mediaSource;
        positionMs = 0;
        // ExoPlayer also reports onTimelineChanged and onTracksChanged once the source is read;
        // this stub never calls them.
        setPlaybackState(STATE_BUFFERING);
        handler.post(() -> {
            if (!released && this.mediaSource == mediaSource && playbackState == STATE_BUFFERING) {
                setPlaybackState(STATE_READY);
            }
        });
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public SurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        positionMs = getCurrentPosition();
        positionSinceMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode == repeatMode) return;
        this.repeatMode = repeatMode;
        for (EventListener listener : listeners) {
            handler.post(() -> listener.onRepeatModeChanged(repeatMode));
        }
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public long getCurrentPosition() {
        // The position grows with the clock without end: this stub knows no duration, so it never
        // reaches STATE_ENDED and the repeat mode has no effect.
        if (playbackState == STATE_READY && playWhenReady) {
            return positionMs + SystemClock.elapsedRealtime() - positionSinceMs;
        }
        return positionMs;
    }

    /**
     * Seeking leaves the playback state as it is and sends only onSeekProcessed; ExoPlayer also
     * reports onPositionDiscontinuity and may go back to buffering.
     */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionSinceMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) handler.post(listener::onSeekProcessed);
    }

    @Override
    public void stop() {
        mediaSource = null;
        positionMs = getCurrentPosition();
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        released = true;
        mediaSource = null;
        surfaceView = null;
        playbackState = STATE_IDLE;
        listeners.clear();
        videoListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) return;
        positionMs = getCurrentPosition();
        positionSinceMs = SystemClock.elapsedRealtime();
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        final boolean play = playWhenReady;
        final int state = playbackState;
        for (EventListener listener : listeners) {
            handler.post(() -> {
                if (!released) listener.onPlayerStateChanged(play, state);
            });
        }
    }
}
