package com.privolor.state;

/**
 * Marker of what a view sends to its reducer (a user intent).
 */
public interface Input {
}
