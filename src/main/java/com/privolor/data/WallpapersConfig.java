/*
 * Holds the server's filter lists and top themes. Each getter returns a new empty list when its
 * field was absent, and changes made to that list are not kept.
 */
package com.privolor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalogue setup from the server: the theme types and categories to filter by and the top themes.
 */
public class WallpapersConfig {
    private List<String> themeTypes;
    private List<String> themeCategories;
    private List<AppAttrib> topThemes;

    /** Never null. */
    public List<String> getThemeTypes() {
        return themeTypes != null ? themeTypes : new ArrayList<>();
    }

    /** Never null. */
    public List<String> getThemeCategories() {
        return themeCategories != null ? themeCategories : new ArrayList<>();
    }

    /** Never null. */
    public List<AppAttrib> getTopThemes() {
        return topThemes != null ? topThemes : new ArrayList<>();
    }
}
