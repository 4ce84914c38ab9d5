package com.privolor.state;

/**
 * Marker of the work a reducer starts for an input (an action).
 */
public interface Effect {
}
