/*
 * A generic single-method callback through which an asynchronous step hands its result back.
 */
package com.privolor.utils;

/**
 * Called once when an asynchronous step ends, with its result.
 */
public interface FinishCallback<T> {
    void finish(T result);
}
