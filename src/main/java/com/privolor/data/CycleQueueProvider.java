/*
 * Hands out added items in order from an internal index, and by default wraps back to the start
 * for endless round-robin. With uniqueAds on, the index never wraps, so each item is handed out at
 * most once and hasNext turns false after the last one. Call hasNext before getNext, because
 * getNext does no bounds or null check.
 */
package com.privolor.data;

import java.util.ArrayList;
import java.util.List;

public class CycleQueueProvider<T> {
    private static final String TAG = "CycleQueueProvider";

    int provideIndex = 0;

    private boolean uniqueAds;
    List<T> list;

    public void add(T obj) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(obj);
    }

    /**
     * Throws when nothing was added or, with uniqueAds on, when the index has passed the end.
     * Example with three items: without uniqueAds it returns indexes 0, 1, 2, 0, and so on; with
     * it, 0, 1, 2, and then hasNext is false.
     */
    public T getNext() {
        T nextItem = list.get(provideIndex);
        provideIndex++;
        if (!uniqueAds) {
            provideIndex = provideIndex >= list.size() ? 0 : provideIndex;
        }
        return nextItem;
    }

    public boolean hasNext() {
        if (list != null && list.size() > 0 && provideIndex >= 0 && provideIndex < list.size()) {
            return true;
        }
        return false;
    }

    public void setUniqueAds(boolean uniqueAds) {
        this.uniqueAds = uniqueAds;
    }
}
