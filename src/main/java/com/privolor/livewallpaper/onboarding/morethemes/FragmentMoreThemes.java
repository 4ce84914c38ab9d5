/*
 * Shows the more-themes layout. Its upgrade button opens a premium-locked reward dialog.
 */
package com.privolor.livewallpaper.onboarding.morethemes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaper.reward.RewardPremiumLockedDialog;
import com.privolor.livewallpaperpro.R;

public class FragmentMoreThemes extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEventsLogger.newLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the fragment framework.
        return inflater.inflate(R.layout.fragment_more_themes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View upgradeButton = view.findViewById(R.id.more_themes_upgrade);
        // Each tap creates and shows a new dialog under the same tag. It uses the child fragment
        // manager, so the dialog belongs to this fragment.
        upgradeButton.setOnClickListener(upgradeView -> {
            RewardPremiumLockedDialog rewardPremiumLockedDialog = new RewardPremiumLockedDialog();
            rewardPremiumLockedDialog.show(getChildFragmentManager(), "RewardPremiumLockedDlg");
        });
    }

}
