/*
 * Callback interface that receives progress updates as an integer percentage.
 */
package com.privolor.ui.interfaces;

public interface ProgressListener {
    void onProgress(int percentage);
}
