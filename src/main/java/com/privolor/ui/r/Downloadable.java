package com.privolor.ui.r;

/**
 * An item that can report whether it has already been downloaded.
 */
public interface Downloadable {
    boolean isDownloaded();
}
