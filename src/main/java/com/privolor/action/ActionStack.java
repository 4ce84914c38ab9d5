/*
 * Holds deferred actions last-in, first-out; each runNext executes at most one, the newest.
 */
package com.privolor.action;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Actions waiting for the activity to be ready. runNext runs and removes the action pushed last,
 * if any.
 */
public class ActionStack {
    private final Deque<Runnable> actions = new ArrayDeque<>();

    public void push(Runnable action) {
        actions.push(action);
    }

    public void runNext() {
        // poll returns null on an empty deque, so runNext then does nothing.
        Runnable action = actions.poll();
        if (action != null) {
            action.run();
        }
    }
}
