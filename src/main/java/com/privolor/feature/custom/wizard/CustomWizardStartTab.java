/*
 * Provides a tab version of the wizard start screen. Screen tracking and the first storage
 * permission request wait for onVisible instead of view creation. While the fragment is attached,
 * a receiver for the com.privolor.autocreated action refreshes the grid's first item whenever the
 * intent's extras report that autocreation started or is ready.
 */
package com.privolor.feature.custom.wizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.privolor.caller.CallerPermissions;

public class CustomWizardStartTab extends CustomWizardStartFragment {

    private BroadcastReceiver autocreateReceiver;

    /**
     * Stays true until the first onVisible that has a context runs the permission check; later
     * visits only log the screen.
     */
    private boolean firstVisibleHandled = true;

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);

        autocreateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean autocreateReady = intent.getBooleanExtra("autocreate_ready", false);
                boolean autocreateStarted = intent.getBooleanExtra("autocreate_started", false);
                if (autocreateStarted || autocreateReady) {
                    resetAdapter();
                }
            }
        };
        // Registered on attach and unregistered in onDetach, so each attach cycle adds exactly one
        // registration and removes it again.
        requireContext().registerReceiver(autocreateReceiver,
                new IntentFilter("com.privolor.autocreated"));
    }

    @Override
    protected boolean shouldSkipPermissionCheck() {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        requireContext().unregisterReceiver(autocreateReceiver);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        trackScreenShown();
        if (getContext() != null && firstVisibleHandled) {
            firstVisibleHandled = false;
            boolean hasPermissions = CallerPermissions.hasStoragePermissions(getContext());
            if (!hasPermissions) {
                requestStoragePermissions();
            } else {
                if (requestAgainButton != null) {
                    requestAgainButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
