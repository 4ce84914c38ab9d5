/*
 * Immutable snapshot of one download, made by three factories: in progress with a given progress
 * value, failed, or complete, the last two always reporting progress 100.
 */
package com.privolor.livewallpaper.helper;

public class DownloadState {
    public final boolean complete;
    public final boolean error;
    public final int progress;

    private DownloadState(boolean complete, boolean error, int progress) {
        this.complete = complete;
        this.error = error;
        this.progress = progress;
    }

    public static DownloadState inProgress(int progress) {
        return new DownloadState(false, false, progress);
    }

    public static DownloadState ofError() {
        return new DownloadState(false, true, 100);
    }

    public static DownloadState ofComplete() {
        return new DownloadState(true, false, 100);
    }

    /**
     * Only inProgress leaves both flags false, so only states made by that factory report true
     * here.
     */
    public boolean isInProgress() {
        return !isError() && !isComplete();
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isError() {
        return error;
    }
}
