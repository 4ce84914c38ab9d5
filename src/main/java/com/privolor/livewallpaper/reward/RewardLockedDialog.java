/*
 * Shows a reward-locked notice as a dialog with no title and a transparent window; outside taps do
 * not cancel it, and its OK button dismisses it.
 */
package com.privolor.livewallpaper.reward;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.livewallpaperpro.R;

public class RewardLockedDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reward_locked, container);
        // Window styling needs the dialog, so it runs only in dialog mode; when embedded,
        // getShowsDialog is false and OK does nothing.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.reward_locked_ok).setOnClickListener(v -> {
            if (getShowsDialog()) {
                dismiss();
            }
        });
    }
}
