// Stand-in for Kohii's kohii.v1.core.Playback: one URL bound to one container, with its own
// stand-in SimpleExoPlayer. It joins the manager whose bucket holds the container while the
// container is attached, and tells its ArtworkHintListener whether to show the artwork (true
// unless the player is playing and READY) with the position and playback state.
package kohii.v1.core;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import kohii.v1.exoplayer.Kohii;

public class Playback implements View.OnAttachStateChangeListener, Player.EventListener {

    public interface ArtworkHintListener {
        void onArtworkHint(boolean shouldShow, long position, int state);
    }

    private final Kohii kohii;
    private final ViewGroup container;
    private final Binder.Options options;
    private final SimpleExoPlayer player;
    private Manager manager;
    private boolean released;

    Playback(Kohii kohii, ViewGroup container, String url, Binder.Options options) {
        this.kohii = kohii;
        this.container = container;
        this.options = options;
        Context context = container.getContext();
        // Each playback builds its own player here and releases it later, whereas Kohii takes
        // players from a shared pool and reuses them.
        player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
        player.setRepeatMode(options.repeatMode);
        player.addListener(this);
        if (container instanceof PlayerView) ((PlayerView) container).setPlayer(player);
        player.prepare(new ExtractorMediaSource.Factory(
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, "kohii")))
                .createMediaSource(Uri.parse(url)));
        hint();
        container.addOnAttachStateChangeListener(this);
        if (container.isAttachedToWindow()) onViewAttachedToWindow(container);
    }

    public ViewGroup getContainer() {
        return container;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    void play() {
        if (!released) player.setPlayWhenReady(true);
    }

    void pause() {
        if (!released) player.setPlayWhenReady(false);
    }

    public void release() {
        if (released) return;
        released = true;
        container.removeOnAttachStateChangeListener(this);
        if (manager != null) manager.remove(this);
        manager = null;
        if (container instanceof PlayerView && ((PlayerView) container).getPlayer() == player) {
            ((PlayerView) container).setPlayer(null);
        }
        player.release();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (released || manager != null) return;
        manager = kohii.findManager(container);
        if (manager != null) manager.add(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        pause();
        if (manager != null) manager.remove(this);
        manager = null;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        hint();
    }

    private void hint() {
        if (options.artworkHintListener == null) return;
        int state = player.getPlaybackState();
        boolean shouldShow = !(player.getPlayWhenReady() && state == Player.STATE_READY);
        options.artworkHintListener.onArtworkHint(shouldShow, player.getCurrentPosition(), state);
    }
}
