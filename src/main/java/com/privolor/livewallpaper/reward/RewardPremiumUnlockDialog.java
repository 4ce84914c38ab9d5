/*
 * Inflates the unlock notice and, when it is shown as a dialog, removes the window title and
 * background so the layout draws its own card; the OK button dismisses it.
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

/**
 * One-button notice that full access is unlocked, shown when the rewards reach the
 * UNLOCKED_FULL_ACCESS state.
 */
public class RewardPremiumUnlockDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reward_premium_unlock, container);
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent background lets the inflated layout's own shape show instead of the
            // default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.reward_premium_unlock_ok).setOnClickListener(v -> {
            // Guarded because dismiss applies to dialog use; when the fragment is embedded as a
            // plain fragment, the button does nothing.
            if (getShowsDialog()) {
                dismiss();
            }
        });
    }
}
