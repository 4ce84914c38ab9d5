/*
 * Wraps a search answer. The getters turn a missing list into a fresh empty one, so changes made
 * to such a returned list are not kept.
 */
package com.privolor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the theme search: the matching themes and the tags to offer as filters.
 */
public class SearchWallpapersResult {
    private List<String> tags;
    private List<AppAttrib> wallpapers;

    /** Never null. */
    public List<String> getTags() {
        return tags != null ? tags : new ArrayList<>();
    }

    /** Never null. */
    public List<AppAttrib> getWallpapers() {
        return wallpapers != null ? wallpapers : new ArrayList<>();
    }
}
