// Stand-in for Kohii's kohii.v1.core.Manager: the playbacks of one fragment. Of the playbacks whose
// container lies inside one of its bucket views, it plays the one with the largest visible area
// (while the fragment is resumed) and pauses the others; it re-checks after layout and scrolling,
// pauses everything when the fragment pauses and releases everything when it is destroyed.
package kohii.v1.core;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

public class Manager implements LifecycleEventObserver {
    private final Kohii kohii;
    private final Fragment fragment;
    private final List<View> buckets = new ArrayList<>();
    private final List<Playback> playbacks = new ArrayList<>();
    private final Rect visibleRect = new Rect();

    public Manager(Kohii kohii, Fragment fragment) {
        this.kohii = kohii;
        this.fragment = fragment;
        fragment.getLifecycle().addObserver(this);
    }

    public Manager addBucket(View view) {
        buckets.add(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(this::refresh);
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    refresh();
                }
            });
        }
        return this;
    }

    public boolean holds(ViewGroup container) {
        for (ViewParent parent = container.getParent(); parent != null; parent = parent.getParent()) {
            if (buckets.contains(parent)) return true;
        }
        return false;
    }

    void add(Playback playback) {
        if (!playbacks.contains(playback)) playbacks.add(playback);
        refresh();
    }

    void remove(Playback playback) {
        playbacks.remove(playback);
        refresh();
    }

    private void refresh() {
        Playback best = null;
        int bestArea = 0;
        if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            for (Playback playback : playbacks) {
                ViewGroup container = playback.getContainer();
                if (!container.isShown() || !container.getGlobalVisibleRect(visibleRect)) continue;
                int area = visibleRect.width() * visibleRect.height();
                if (area > bestArea) {
                    bestArea = area;
                    best = playback;
                }
            }
        }
        for (Playback playback : playbacks) {
            if (playback == best) playback.play();
            else playback.pause();
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            fragment.getLifecycle().removeObserver(this);
            for (Playback playback : new ArrayList<>(playbacks)) playback.release();
            kohii.unregister(this);
        } else {
            refresh();
        }
    }
}
