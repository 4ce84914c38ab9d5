/*
 * Dialog fragment that lets the user claim a fixed gem reward and shows an AdMob native ad below
 * it. It shares RewardViewModel with its host activity, subscribes to the chest ad stream each
 * time it starts, and sets the reward texts once its view exists. Claiming adds the gems, clears
 * the reward hint and disables the button.
 */
package com.privolor.caller;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.daily.RewardViewModel;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;

public class CallEndRewardDialog extends DialogFragment {

    private ViewGroup adContainer;
    private TextView claimButton;
    private RewardViewModel viewModel;

    /**
     * Add gems and remove claim reward hint
     */
    private void claimReward() {
        // After the balance change the button is disabled, so a second tap cannot add the gems
        // again until the view is rebuilt.
        GemManager instance = GemManager.getInstance(getContext());
        instance.changeBalance(getRewardAmount(), GemManager.EarnedCreditsContentType.After_Call);
        // Remove Claim Reward hint if any
        HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);

        // Update button so that it is clear that the gems were awarded
        claimButton.setEnabled(false);
        claimButton.setText(R.string.reward_claimed);
    }

    /**
     * The same value is shown as "+N" in bindViews and credited on claim, so a value of 30 would
     * read +30.
     */
    private int getRewardAmount() {
        return GemManager.promptCooldown;
    }

    /**
     * Ignores null or empty holders, and results that arrive after the fragment is detached, since
     * rendering needs a context. Only AdMob ads are shown; holders without one are skipped.
     */
    private void displayAd(NativeAdHolder2 holder) {
        if (holder == null) {
            return;
        }

        if (holder.isEmpty) {
            return;
        }

        if (!isAdded() || getContext() == null) {
            return;
        }

        if (holder.hasAdMobAd()) {
            displayAdmobNative(holder.adMobAd);
        }
    }

    /**
     * Clears the container before adding, so a repeated emission replaces the ad instead of
     * stacking a second one.
     */
    private void displayAdmobNative(com.google.android.gms.ads.formats.NativeAd nativeAd) {
        NativeAdRenderer adRenderer = new NativeAdRenderer(getContext());
        View adView = adRenderer.inflate(nativeAd, R.layout.admob_native_daily_reward);

        // Display native ad
        adContainer.removeAllViews();

        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the host activity, so the fragment uses the same ViewModel instance and ad
        // stream as its host.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remove dialog title space
        if (getShowsDialog()) {
            // requestFeature has to run before the dialog's content is set, which is why it is
            // called here, before the view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_claim_daily_reward, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart with AutoDispose binds the subscription to the matching stop
        // event, so each start subscribes again and each stop disposes.
        loadAd();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void loadAd() {
        // Errors from the ad stream are ignored, so a failed load leaves the container as laid
        // out.
        viewModel
                .observeChestAd()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(resp -> {
                    displayAd(resp);
                }, th -> {
                });
    }

    private void bindViews(View view) {
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        final TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        final TextView txtReward = (TextView) view.findViewById(R.id.txtReward);
        final ImageView imgReward = (ImageView) view.findViewById(R.id.imgReward);
        View rewardHolder = view.findViewById(R.id.rewardHolder);
        adContainer = (ViewGroup) view.findViewById(R.id.adContainerClaimReward);
        claimButton = (TextView) view.findViewById(R.id.btnPositive);
        View buttonClose = view.findViewById(R.id.btnClose);

        txtReward.setText("+" + getRewardAmount());
        imgReward.setImageResource(R.drawable.daily_reward_unwrapped);
        txtMessage.setText(R.string.daily_reward_subtitle_claim);

        rewardHolder.setVisibility(View.VISIBLE);

        txtTitle.setText(R.string.daily_reward_claim_title);
        txtTitle.setVisibility(View.VISIBLE);

        // Pins the button to the right and centres it vertically at runtime; the cast requires
        // claimButton's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) claimButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        claimButton.setLayoutParams(params);

        claimButton.setText(R.string.daily_reward_button_claim);

        claimButton.setOnClickListener(v -> {
            claimReward();
        });

        buttonClose.setOnClickListener(v -> dismiss());
    }


}
