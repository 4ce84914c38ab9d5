/*
 * Callback side of FragmentBundleRegistration, invoked with the stored bundle.
 */
package com.privolor.navigation.events;

import android.os.Bundle;

/**
 * Receives the state bundle saved for a fragment class.
 */
public interface SavedBundleListener {
    void onSavedBundle(Bundle savedBundle);
}
