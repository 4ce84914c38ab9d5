package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

/**
 * Marks a ComponentStore as handled, so later observers of the same store skip it.
 */
public class Consumed implements Component {
}
