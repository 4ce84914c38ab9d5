/*
 * Pairs a target Screen with an optional argument Bundle, which BaseActivity.navigateTo passes on
 * to the fragment stack. The bundle stays null unless it is set or produced by an ArgsBuilder.
 */
package com.privolor.ui;

import android.os.Bundle;

import com.privolor.navigation.ArgsBuilder;
import com.privolor.navigation.Screen;

public class NavigationRequest {
    Screen screen;

    private Bundle bundle;

    public NavigationRequest(Screen screen) {
        this.screen = screen;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * build() is called once here, so the bundle reflects the builder's state at construction
     * time.
     */
    public NavigationRequest(Screen screen, ArgsBuilder argsBuilder) {
        this.screen = screen;
        this.bundle = argsBuilder.build();
    }
}
