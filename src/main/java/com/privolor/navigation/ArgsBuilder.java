/*
 * Template for screen arguments: build() creates a fresh Bundle and passes it through
 * build(Bundle), which by default delegates to addThemeArguments, whose base version adds nothing.
 */
package com.privolor.navigation;

import android.os.Bundle;

/**
 * Builds the arguments of a screen. Subclasses override build(Bundle) or addThemeArguments; both
 * fill the given bundle and return it.
 */
public class ArgsBuilder {

    public Bundle build() {
        return build(new Bundle());
    }

    public Bundle build(Bundle bundle) {
        return addThemeArguments(bundle);
    }

    public Bundle addThemeArguments(Bundle bundle) {
        return bundle;
    }
}
