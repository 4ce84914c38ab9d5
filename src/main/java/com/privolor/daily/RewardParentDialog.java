/*
 * Full-screen host that shows either the wheel or the chests as a child fragment in one content
 * frame. The children switch between them with showWheel and showChests and close the host with
 * dismissDialog. It also owns the static spin counter that the wheel uses to pace interstitials.
 */
package com.privolor.daily;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.feature.config.DailyRewardDialogConfig;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;

public class RewardParentDialog extends DialogFragment {
    /**
     * Shared by all instances; reset to 0 in each onCreate and incremented by every wheel spin.
     */
    static int spinCount;
    private int selectedTab = 0; // 0- wheel, 1- chests
    private DailyRewardSpinWheelDialog wheelFragment;
    private DailyRewardMultipleChestsDialog chestsFragment;

    /**
     * Replaces the frame's content through the child fragment manager. commit is asynchronous, so
     * the new child appears once the transaction runs.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.reward_content_frame, fragment);
        transaction.commit();
    }

    /**
     * Created lazily and kept, so switching back to a tab reuses the same fragment instance.
     */
    private DailyRewardMultipleChestsDialog getChestsFragment() {
        if (chestsFragment == null) {
            chestsFragment = new DailyRewardMultipleChestsDialog();
        }
        return chestsFragment;
    }

    private DailyRewardSpinWheelDialog getWheelFragment() {
        if (wheelFragment == null) {
            wheelFragment = new DailyRewardSpinWheelDialog();
        }
        return wheelFragment;
    }

    void dismissDialog() {
        dismiss();
    }

    void showChests() {
        selectedTab = 1;
        showFragment(getChestsFragment());
    }

    void showWheel() {
        selectedTab = 0;
        showFragment(getWheelFragment());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GemManager.getInstance(getContext());
        spinCount = 0;
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        if (getShowsDialog() && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DailyRewardDialogConfig config = DailyRewardDialogConfig.fetch();
        return inflater.inflate(config.dialogLayoutId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial tab is the config's rewardType, overridden by arg_default_tab whenever an
        // arguments bundle is set; a bundle without that key yields 0, the wheel.
        selectedTab = DailyRewardDialogConfig.fetch().rewardType;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            selectedTab = bundle.getInt("arg_default_tab");
        }
        // 0 shows the wheel; any other value shows the chests.
        if (selectedTab == 0) {
            showFragment(getWheelFragment());
        } else {
            showFragment(getChestsFragment());
        }
    }
}
