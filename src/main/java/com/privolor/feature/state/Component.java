package com.privolor.feature.state;

/**
 * One piece of a ComponentStore, stored under its runtime class.
 */
public interface Component {
}
