/*
 * Holds process-wide UI and launch flags in one lazily created instance: activity and drawer
 * state, readiness and completion flags, a pending action with its label, and how the app was
 * opened. The fields are public and are read or written directly by callers.
 */
package com.privolor.app;

public class AppState {

    public enum ActivityState {
        Created,
        Resumed,
        Paused,
        Stopped,
        Destroyed;

        public boolean isPaused() {
            return Paused.equals(this);
        }
    }
    public enum DrawerState {
        Sliding,
        Opened,
        Closed
    }

    public enum AppOpenContext {
        launcher,
        applyTheme,
        topRated,
        quickMenu
    }

    public int count;
    public DrawerState drawerState;
    /**
     * Defaults to Destroyed until a caller assigns another state.
     */
    public ActivityState activityState = ActivityState.Destroyed;
    public boolean isReady;
    public boolean hasCompleted;
    public String pendingAction = null;
    public String pendingLabel = null;

    static AppState instance;
    private AppState() {
    }
    public static AppState getInstance() {
        if(instance == null) {
            instance = new AppState();
        }
        return instance;
    }
    public AppOpenContext openContext = AppOpenContext.launcher;
}
