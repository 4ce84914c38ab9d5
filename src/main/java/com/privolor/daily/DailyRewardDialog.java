/*
 * Shows the daily reward dialog in one of two states, chosen from RewardPrefs when the view is
 * created: an unclaimed state whose button grants the reward, or a claimed state whose button only
 * closes. Claiming resets the stored claim flag, credits gems through GemManager, clears the hint
 * progress for received gems, asks the activity-scoped MainViewModel to refresh, and dismisses. A
 * native ad from the shared RewardViewModel is subscribed on every start and rendered only when it
 * holds an AdMob ad.
 */
package com.privolor.daily;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.activity.MainViewModel;

public class DailyRewardDialog extends DialogFragment {

    private TextView txtTitle, subtitle, txtMessage, rewardText;
    private ImageView rewardImage;
    private View rewardHolder, rewardContainer;
    private ViewGroup adContainer;
    private TextView positiveButton;
    private View closeButton;
    private MainViewModel mainViewModel;
    private RewardViewModel dailyRewardViewModel;

    /**
     * Reached only from the positive button in the unclaimed state. It calls getContext() several
     * times, so it must run while the fragment is attached, and dismiss() comes after all of those
     * calls.
     */
    private void claimReward() {
        AnalyticsEvent.logWithActionAndLabel("Daily_Reward", "Click_Claim_Reward", null);
        RewardPrefs.getInstance(getContext()).resetClaim();

        GemManager manager = GemManager.getInstance(getContext());
        manager.changeBalance(getRewardAmount(), GemManager.EarnedCreditsContentType.Daily_Reward);

        HintProgressStore.clearCompleted(getContext(), Hint.ReceivedRewardGems);

        mainViewModel.updateDailyReward();
        dismiss();
    }

    /**
     * The same value is shown as "+N" in the unclaimed state and credited in claimReward; each
     * call reads it fresh from DetailLayoutConfig, so a limit of 50 displays "+50" and adds 50
     * gems.
     */
    private int getRewardAmount() {
        DetailLayoutConfig config = DetailLayoutConfig.fetch();
        return config.limit;
    }

    private void displayAd(NativeAdHolder2 adData) {
        // Skips null or empty holders, and also skips when the fragment is detached, because the
        // renderer needs a Context.
        if (adData==null || adData.isEmpty || !isAdded() || getContext()==null) {
            return;
        }

        // Only AdMob ads are rendered; a non-empty holder without one leaves the container
        // unchanged.
        if (adData.hasAdMobAd()) {
            displayAdmobNative(adData.adMobAd);
        }
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        View adView = new NativeAdRenderer(getContext()).inflate(nativeAd, R.layout.admob_native_daily_reward);

        // loadAd runs on every onStart, so a later emission replaces the previous ad view instead
        // of adding a second one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showClaimedState() {
        rewardContainer.setVisibility(View.VISIBLE);
        rewardImage.setImageResource(R.drawable.daily_reward_wrapped);
        rewardHolder.setVisibility(View.GONE);
        txtTitle.setVisibility(View.GONE);
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(R.string.daily_reward_subtitle_claimed);

        // The cast requires the button's parent to be a RelativeLayout. addRule adds to the rules
        // already in the params rather than replacing them.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        positiveButton.setLayoutParams(layoutParams);

        // In this state the button only closes the dialog; nothing is credited.
        positiveButton.setOnClickListener(button -> dismiss());
    }

    private void showUnclaimedState() {
        String rewardAmount = "+" + getRewardAmount();
        rewardText.setText(rewardAmount);
        rewardImage.setImageResource(R.drawable.daily_reward_unwrapped);
        txtMessage.setText(R.string.daily_reward_subtitle_claim);
        rewardHolder.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) positiveButton.getLayoutParams();
        // Puts the button at the parent's right edge, centred vertically.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        positiveButton.setLayoutParams(layoutParams);

        positiveButton.setOnClickListener(button -> claimReward());
    }

    // -----------------------------------------------------
    // Fragment lifecycle
    // -----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both view models come from the activity's scope, so they are shared with the activity
        // rather than owned by this dialog.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        dailyRewardViewModel = ViewModelProviders.of(getActivity()).get(RewardViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup applies only when the fragment is shown as a dialog. requestFeature must
        // run before the dialog's content is set, and that happens after this method returns the
        // view.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        int layoutId = R.layout.dialog_claim_daily_reward;
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        loadAd();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtTitle = view.findViewById(R.id.txtTitle);
        subtitle = view.findViewById(R.id.subtitle);
        txtMessage = view.findViewById(R.id.txtMessage);
        rewardText = view.findViewById(R.id.txtReward);
        rewardImage = view.findViewById(R.id.imgReward);
        rewardHolder = view.findViewById(R.id.rewardHolder);
        rewardContainer = view.findViewById(R.id.rewardContainer);
        adContainer = view.findViewById(R.id.adContainerClaimReward);

        positiveButton = view.findViewById(R.id.btnPositive);
        closeButton = view.findViewById(R.id.btnClose);

        // initialize views
        boolean canClaimReward = RewardPrefs.getInstance(getContext()).isNeverClaimed();
        // The same flag picks the layout state, the analytics label, and the title and button
        // texts below.
        if (canClaimReward) {
            showUnclaimedState();
            AnalyticsEvent.logWithActionAndLabel("Daily_Reward", "Show_Daily_Reward_Dialog", null);
        } else {
            showClaimedState();
            AnalyticsEvent.logWithActionAndLabel("Daily_Reward", "Show_Come_Back_Tomorrow", null);
        }

        // These texts are set after the state method has run. In the claimed state the title is
        // hidden, so only the button text shows.
        txtTitle.setText(canClaimReward ? R.string.daily_reward_claim_title : R.string.daily_reward_subtitle_claimed);
        positiveButton.setText(canClaimReward ? R.string.daily_reward_button_claim : R.string.daily_reward_button_claimed);
        // Closing never claims, in either state.
        closeButton.setOnClickListener(button -> dismiss());
    }

    /**
     * AndroidLifecycleScopeProvider disposes the subscription at the lifecycle event opposite to
     * the current one, so subscribing in onStart ends it in onStop. The empty error handler drops
     * failures and leaves the container as it was.
     */
    private void loadAd() {
        dailyRewardViewModel.observeChestAd()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::displayAd, throwable -> {});
    }
}
