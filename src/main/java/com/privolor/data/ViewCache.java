/*
 * Reuses views: a subclass supplies runWhenCacheEmpty to create one, put stores a view, and get
 * hands back the most recently stored view first.
 */
package com.privolor.data;

import android.view.ViewGroup;

import java.util.ArrayDeque;

/**
 * A pool of reusable views. get hands out a pooled view, or a new one from runWhenCacheEmpty
 * when the pool is empty; put returns a view to the pool.
 */
public abstract class ViewCache<T> {

    private final Class<T> type;
    private final ArrayDeque<T> pool = new ArrayDeque<>();

    public ViewCache(Class<T> type) {
        this.type = type;
    }

    public abstract T runWhenCacheEmpty(ViewGroup parent);

    public void put(T view) {
        // cast throws ClassCastException for an object that is not of type.
        pool.push(type.cast(view));
    }

    public T get(ViewGroup parent) {
        T view = pool.poll();
        return view != null ? view : runWhenCacheEmpty(parent);
    }

    public int count() {
        return pool.size();
    }
}
