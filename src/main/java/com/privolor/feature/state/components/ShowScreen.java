/*
 * Enum constants act as components, so each request is one shared instance.
 */
package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;

/**
 * A screen the activity opens on request, outside the fragment stack.
 */
public enum ShowScreen implements Component {
    REWARDS, INVITE_FRIENDS
}
