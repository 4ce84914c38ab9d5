/*
 * Counterpart of FragmentAttachEvent with the same shape, so subscribers can pair an attach and a
 * detach by fragment reference.
 */
package com.privolor.navigation.events;

import com.privolor.ui.fragment.BaseFragment;

/**
 * Posted by a BaseFragment when it detaches.
 */
public class FragmentDetachEvent {
    private final BaseFragment fragment;

    public FragmentDetachEvent(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
