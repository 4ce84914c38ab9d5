// Stand-in for Kohii (im.ene.kohii:kohii-exoplayer 1.0, not served by any registry): one engine
// per process that binds video URLs to PlayerViews, each with its own stand-in SimpleExoPlayer, and
// plays only the most visible bound view inside the buckets of a registered fragment.
package kohii.v1.exoplayer;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kohii.v1.core.Binder;
import kohii.v1.core.Manager;
import kohii.v1.core.Playback;

public class Kohii {
    private static Kohii instance;

    private final List<Manager> managers = new ArrayList<>();
    private final Map<ViewGroup, Playback> playbacks = new WeakHashMap<>();

    private Kohii() {
    }

    /** Kotlin's Kohii[fragment]. */
    public static synchronized Kohii get(Fragment fragment) {
        if (instance == null) instance = new Kohii();
        return instance;
    }

    public Manager register(Fragment fragment) {
        Manager manager = new Manager(this, fragment);
        managers.add(manager);
        return manager;
    }

    public Binder setUp(String url, Binder.OptionsBlock options) {
        Binder.Options built = new Binder.Options();
        if (options != null) options.invoke(built);
        return new Binder(this, url, built);
    }

    /** Called by Manager when its fragment is destroyed. */
    public void unregister(Manager manager) {
        managers.remove(manager);
    }

    /** Called by Binder: a container plays one media at a time, so an older playback is released. */
    public void putPlayback(ViewGroup container, Playback playback) {
        Playback old = playbacks.put(container, playback);
        if (old != null) old.release();
    }

    /** The registered manager with a bucket that holds this container, or null. */
    public Manager findManager(ViewGroup container) {
        for (Manager manager : managers) {
            if (manager.holds(container)) return manager;
        }
        return null;
    }
}
