/*
 * Declares one query for whether an item's content is already downloaded.
 */
package com.privolor.ui.interfaces;

public interface Downloadable {
    boolean isDownloaded();
}
