/*
 * Wraps the attaching BaseFragment behind a getter; the reference is the live fragment, so
 * subscribers see its current state.
 */
package com.privolor.navigation.events;

import com.privolor.ui.fragment.BaseFragment;

/**
 * Posted by a BaseFragment when it attaches.
 */
public class FragmentAttachEvent {
    private final BaseFragment fragment;

    public FragmentAttachEvent(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
