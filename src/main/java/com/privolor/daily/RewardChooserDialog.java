/*
 * Bottom sheet that offers the two daily rewards. Each choice logs an event and shows either the
 * chests dialog or the wheel dialog directly, not through RewardParentDialog, on the same fragment
 * manager. It then dismisses the sheet.
 */
package com.privolor.daily;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaperpro.R;

public class RewardChooserDialog extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_reward_chooser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View closeButton = view.findViewById(R.id.reward_chooser_close);
        View chests = view.findViewById(R.id.rewardChests);
        View spinView = view.findViewById(R.id.rewardWheel);
        // Opening, closing and each choice are logged through EventLogger.
        EventLogger.logRewardChooser("Show");
        closeButton.setOnClickListener(v -> {
            EventLogger.logRewardChooser("Close");
            dismiss();
        });
        chests.setOnClickListener(v -> {
            EventLogger.logRewardChooser("Choosed_Chests");
            DailyRewardMultipleChestsDialog chestsDialog = new DailyRewardMultipleChestsDialog();
            // Showing is skipped when no fragment manager is attached; the sheet is dismissed
            // either way.
            if (getFragmentManager() != null) chestsDialog.show(getFragmentManager(), "DailyRewardChestsDialog");
            dismiss();
        });
        spinView.setOnClickListener(v -> {
            EventLogger.logRewardChooser("Choosed_Wheel");
            DailyRewardSpinWheelDialog spinWheelDialog = new DailyRewardSpinWheelDialog();
            if (getFragmentManager() != null) spinWheelDialog.show(getFragmentManager(), "DailySpinWheelDialog");
            dismiss();
        });
    }
}
