// Stand-in for Kohii's kohii.v1.core.Binder: binds one media URL, with its options, to a container.
package kohii.v1.core;

import android.view.ViewGroup;

import kohii.v1.exoplayer.Kohii;

public class Binder {

    /** Stands in for Kotlin's `Binder.Options.() -> Unit` setup block. */
    public interface OptionsBlock {
        Object invoke(Options options);
    }

    /** Stands in for Kotlin's `(Playback) -> Unit` bind callback. */
    public interface Callback {
        void onBound(Playback playback);
    }

    public static class Options {
        int repeatMode;
        Playback.ArtworkHintListener artworkHintListener;

        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }

        public void setArtworkHintListener(Playback.ArtworkHintListener artworkHintListener) {
            this.artworkHintListener = artworkHintListener;
        }
    }

    private final Kohii kohii;
    private final String url;
    private final Options options;

    public Binder(Kohii kohii, String url, Options options) {
        this.kohii = kohii;
        this.url = url;
        this.options = options;
    }

    public Playback bind(ViewGroup container, Callback callback) {
        Playback playback = new Playback(kohii, container, url, options);
        kohii.putPlayback(container, playback);
        if (callback != null) callback.onBound(playback);
        return playback;
    }
}
