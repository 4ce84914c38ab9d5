/*
 * Two layers, each bound to a container view. FragmentStackManager scans them last to first, so
 * CONTENT sits above MAIN.
 */
package com.privolor.navigation;

import com.privolor.livewallpaperpro.R;

public enum ScreenLayer {
    MAIN(R.id.content_frame), CONTENT(R.id.content_frame_top);

    int containerId;

    ScreenLayer(int id) {
        containerId = id;

    }

    public int getContainerId() {
        return containerId;
    }
}
