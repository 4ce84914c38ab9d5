/*
 * Groups themes under a category name. add appends to the same list that getList exposes, so a
 * change made through either one is visible through both.
 */
package com.privolor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of themes, in the order they were added.
 */
public class AppCategory {
    public String categoryName;
    /**
     * Starts empty, so size is 0 and getList returns a list rather than null unless themeList is
     * replaced.
     */
    public List<AppAttrib> themeList = new ArrayList<>();

    public AppCategory(String categoryName) {
        this.categoryName = categoryName;
    }

    public void add(AppAttrib theme) {
        themeList.add(theme);
    }

    /** The live list, not a copy. */
    public List<AppAttrib> getList() {
        return themeList;
    }

    public int size() {
        return themeList.size();
    }

    @Override
    public String toString() {
        return categoryName + " " + themeList;
    }
}
