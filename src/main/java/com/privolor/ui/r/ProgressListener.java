package com.privolor.ui.r;

public interface ProgressListener {
    /**
     * Receives progress as a percentage; this interface does not enforce a range.
     */
    void onProgress(int percentage);
}
