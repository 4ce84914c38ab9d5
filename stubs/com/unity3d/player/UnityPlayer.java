// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (shipped only inside Unity's
// exported classes.jar, no registry serves it). It runs no engine and draws nothing: it is a plain
// FrameLayout that keeps the state the host gives it (surface, paused, window focus, destroyed)
// and records the messages sent to Unity scripts, so that the host code around it runs as written.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

    private Surface surface;
    private boolean paused = true;
    private boolean focused;
    private boolean destroyed;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Sends a message to a method of a script on a Unity game object; here it is only recorded. */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        sentMessages.add(new String[]{gameObject, method, argument});
    }

    public static List<String[]> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    public boolean displayChanged(int index, Surface surface) {
        if (index != 0) return false;
        this.surface = surface;
        return true;
    }

    public Surface getSurface() {
        return surface;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (!destroyed) paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public boolean hasWindowFocusFromHost() {
        return focused;
    }

    /**
     * Empty here; the real player passes the new configuration on to the engine.
     */
    public void configurationChanged(Configuration configuration) {
    }

    /**
     * Empty here; the real player tells the engine that memory is low.
     */
    public void lowMemory() {
    }

    public boolean injectEvent(InputEvent event) {
        return !destroyed && !paused;
    }

    public void destroy() {
        destroyed = true;
        paused = true;
        surface = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
