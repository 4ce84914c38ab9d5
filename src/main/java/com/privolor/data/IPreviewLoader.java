/*
 * Declares a single callback-based operation that loads a preview image into an ImageView.
 */
package com.privolor.data;

import android.widget.ImageView;

import com.privolor.utils.FinishCallback;

public interface IPreviewLoader {
    void loadPreviewInto(ImageView iv, FinishCallback<Boolean> callback);
}
