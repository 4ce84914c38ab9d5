/*
 * Tracks soft keyboard state in a single lazily created instance. WindowEvent messages, delivered
 * to an Otto @Subscribe method, move the state, and hide() sets it to hiding after toggling the
 * input. State changes are dropped once the activity is recorded as Destroyed. Both query methods
 * report false while no InputMethodManager is held.
 */
package com.privolor.ui;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.privolor.app.AppState;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.WindowEvent;

import com.squareup.otto.Subscribe;

public class SoftKeyboardManager {

    static SoftKeyboardManager instance;

    InputMethodManager inputMethodManager;

    private State state;

    public static SoftKeyboardManager getInstance() {
        if (instance == null) {
            instance = new SoftKeyboardManager();
        }
        return instance;
    }

    public void hide() {
        CrashReporter.log("SoftKeyboardManager", "doHide ");
        // toggleSoftInput switches the keyboard between shown and hidden; hiding is recorded
        // whichever way it went.
        inputMethodManager.toggleSoftInput(0, 0);
        setState(State.hiding);
    }

    public boolean isVisible() {

        if (inputMethodManager == null) return false;

        return state == State.visible;
    }

    public boolean isShowing() {

        if (inputMethodManager == null) return false;

        return state == State.showing;
    }

    @Subscribe
    public void onKeyboardEvent(WindowEvent event) {
        // Other event types leave the state as it is.
        switch (event.type) {
            case "window.hiding":
                setState(State.hiding);
                break;
            case "window.hidden":
                setState(State.hidden);
                break;
            case "window.visible":
                setState(State.visible);
                break;

        }
    }

    public void hideFromWindow(Activity activity) {
        if (activity == null) {
            CrashReporter.log("SoftKeyboardManager", "doHideFromWindow activity null");
            return;
        }
        CrashReporter.log("SoftKeyboardManager", "doHideFromWindow");
        try {
            // With no focused view, getCurrentFocus returns null. The resulting exception, like
            // any other here, is caught and logged rather than thrown.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                            .getWindowToken(),
                    0);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void setState(State state) {
        // Once onDestroy marks the activity Destroyed, late events and hide() calls no longer
        // change the recorded state.
        if (AppState.getInstance().activityState == AppState.ActivityState.Destroyed) {
            return;
        }
        this.state = state;
    }

    public enum State {
        showing, visible, hiding, hidden
    }
}
