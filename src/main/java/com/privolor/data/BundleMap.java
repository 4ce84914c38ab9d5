/*
 * Keeps fragment state outside any one fragment. Fragments push their bundle through save, and
 * later get a copy back by posting FragmentBundleRegistration on the bus. The map is static, so
 * every instance shares it, and a new instance sees all earlier saves.
 */
package com.privolor.data;

import android.os.Bundle;

import com.privolor.navigation.events.FragmentBundleRegistration;
import com.privolor.navigation.events.StateSaveEvent;
import com.privolor.utils.BusUtils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state bundles that fragments save on StateSaveEvent, one per fragment class, for the
 * life of the process, and hands each back to the fragment that asks with
 * FragmentBundleRegistration. Only the newest instance listens on the bus.
 */
public class BundleMap implements StateSaveEvent.StateStore {

    private static final Map<Class<?>, Bundle> bundles = new HashMap<>();
    private static BundleMap registered;

    public BundleMap() {
        synchronized (BundleMap.class) {
            // Unregistering the previous instance keeps the bus from answering each registration
            // twice.
            if (registered != null) {
                BusUtils.unregister(registered);
            }
            registered = this;
            BusUtils.register(this);
        }
    }

    @Override
    public void save(Class<?> fragmentClass, Bundle state) {
        synchronized (bundles) {
            // A class keeps one bundle; a second save replaces the first.
            bundles.put(fragmentClass, state);
        }
    }

    /**
     * A class with nothing saved gets no callback.
     */
    @Subscribe
    public void on(FragmentBundleRegistration registration) {
        Bundle saved;
        synchronized (bundles) {
            saved = bundles.get(registration.fragmentClass);
        }
        if (saved != null) {
            // A copy is passed, so the listener can change it without altering the stored bundle.
            registration.listener.onSavedBundle(new Bundle(saved));
        }
    }
}
