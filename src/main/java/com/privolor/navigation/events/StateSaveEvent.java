/*
 * Hands fragments a StateStore to write into; each save call files a Bundle under a fragment
 * class, and the store's owner decides where it is kept.
 */
package com.privolor.navigation.events;

import android.os.Bundle;

/**
 * Asks fragments to save their state into stateStore, keyed by their class.
 */
public class StateSaveEvent {
    public final StateStore stateStore;

    public StateSaveEvent(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    public interface StateStore {
        void save(Class<?> fragmentClass, Bundle state);
    }
}
