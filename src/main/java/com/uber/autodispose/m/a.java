package com.uber.autodispose.m;

import io.reactivex.disposables.b;
import io.reactivex.t;

/** A {@code t} that is also a {@link b}. */
public interface a<T> extends t<T>, b {
}
