/*
 * Component recording whether applying a wallpaper succeeded; the flag is fixed at creation.
 */
package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

public class WallpaperApplyResult implements Component {

    public final boolean succeeded;

    public WallpaperApplyResult(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
