/*
 * Offers three choices for unlocking the item named by the short name: watch a video, buy gems, or
 * decline. The video button shows reward progress as count/target. Each button emits its Result on
 * the UnlockWithGemsOrVideoViewModel scoped to the parent fragment, then dismisses the dialog when
 * it is shown as one. All displayed values come from the arguments set by newInstance.
 */
package com.privolor.feature.shop;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.livewallpaperpro.R;

public class UnlockWithGemsOrVideoDialog extends DialogFragment {

    private static final String ARG_SHORTNAME = "arg_shortname";
    private static final String ARG_REWARDS_COUNT = "arg_rewards_count";
    private static final String ARG_REWARDS_TARGET = "arg_rewards_target";

    private UnlockWithGemsOrVideoViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the default key, so this is the parent fragment's single
        // UnlockWithGemsOrVideoViewModel. getParentFragment() must be non-null, so the dialog has
        // to be shown through a child fragment manager.
        viewModel = ViewModelProviders.of(getParentFragment()).get(UnlockWithGemsOrVideoViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.dialog_unlock_with_gems_or_video, container);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * txtMessage is used without a check and must exist in the layout; each of the three buttons
     * may be absent.
     */
    private void bindViews(View v) {
        TextView txtMessage = v.findViewById(R.id.txtMessage);
        TextView btnWatchVideo = v.findViewById(R.id.btnWatchVideo);
        TextView btnBuyGems = v.findViewById(R.id.btnShop);
        View btnNegative = v.findViewById(R.id.btnNegative);

        String shortname = readShortnameArgument();
        int rewardsCount = getRewardsCount();
        int rewardsTarget = getRewardsTarget();

        txtMessage.setText(getString(R.string.detail_unlock_with_video_or_gems, shortname));

        if (btnWatchVideo != null) {
            // The format argument is three spaces followed by the progress, so count 2 and target
            // 5 give "   2/5".
            String videoBtnText = getString(R.string.detail_unlock_with_video, "" + "   " + rewardsCount + "/" + rewardsTarget);
            btnWatchVideo.setText(videoBtnText);
            // The result is sent before dismiss(), so it reaches subscribers however the dialog
            // ends.
            btnWatchVideo.setOnClickListener(view -> {
                viewModel.sendWatchVideo();
                if (getShowsDialog()) dismiss();
            });
        }

        if (btnBuyGems != null) {
            btnBuyGems.setOnClickListener(view -> {
                viewModel.sendBuyGems();
                if (getShowsDialog()) dismiss();
            });
        }

        if (btnNegative != null) {
            btnNegative.setOnClickListener(view -> {
                viewModel.sendNegative();
                if (getShowsDialog()) dismiss();
            });
        }
    }

    /**
     * Puts all three values into the arguments Bundle, which the framework restores when it
     * recreates the fragment.
     */
    public static UnlockWithGemsOrVideoDialog newInstance(String shortname, int rewardsCount, int rewardsTarget) {

        Bundle args = new Bundle();
        args.putString(ARG_SHORTNAME, shortname);
        args.putInt(ARG_REWARDS_COUNT, rewardsCount);
        args.putInt(ARG_REWARDS_TARGET, rewardsTarget);

        UnlockWithGemsOrVideoDialog fragment = new UnlockWithGemsOrVideoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each argument reader falls back to "" or 0 when the fragment has no arguments or the key is
     * absent.
     */
    private String readShortnameArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) return "";
        return arguments.getString(ARG_SHORTNAME, "");
    }

    private int getRewardsCount() {
        Bundle arguments = getArguments();
        if (arguments == null) return 0;
        return arguments.getInt(ARG_REWARDS_COUNT, 0);
    }

    private int getRewardsTarget() {
        Bundle arguments = getArguments();
        if (arguments == null) return 0;
        return arguments.getInt(ARG_REWARDS_TARGET, 0);
    }


}
