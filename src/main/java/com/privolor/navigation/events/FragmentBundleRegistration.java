/*
 * Pairs a fragment class with the SavedBundleListener to call back; the class is the same kind of
 * key that StateSaveEvent.StateStore saves under.
 */
package com.privolor.navigation.events;

/**
 * Asks the holder of saved fragment state to hand the bundle saved for fragmentClass to listener.
 */
public class FragmentBundleRegistration {
    public final Class<?> fragmentClass;
    public final SavedBundleListener listener;

    public FragmentBundleRegistration(Class<?> fragmentClass, SavedBundleListener listener) {
        this.fragmentClass = fragmentClass;
        this.listener = listener;
    }
}
