/*
 * Wraps one process-wide Otto Bus whose post runs delivery on the main thread: posts made there
 * are delivered at once, and posts from other threads are queued to the main Handler and delivered
 * later.
 */
package com.privolor.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the process. Subscribers update views, so an event posted from another
 * thread (an Rx worker, a billing or download callback) is handed to the main thread first.
 */
public final class BusUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * ANY stops Otto from rejecting off-main calls; only post is rerouted, so register and
     * unregister run on the calling thread.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            // A main-thread post is delivered before post returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Queued here, so subscribers run after this call returns, in posting order.
                MAIN.post(() -> super.post(event));
            }
        }
    };

    private BusUtils() {
    }

    public static Bus getBus() {
        return BUS;
    }

    public static void post(Object event) {
        BUS.post(event);
    }

    public static void register(Object subscriber) {
        BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        BUS.unregister(subscriber);
    }
}
