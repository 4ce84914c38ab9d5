package com.privolor.state;

/**
 * Marker of the immutable state a reducer emits and a view renders.
 */
public interface State {
}
