/*
 * Shows the debug buttons layout; all lifecycle handling and inflation come from BaseFragment.
 */
package com.privolor.ui.fragment;

import com.privolor.livewallpaperpro.R;

//=================================================================
// Debugging buttons
//=================================================================
public class DebugFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_debug_buttons;
    }

}
