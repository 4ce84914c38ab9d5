/*
 * Shows the invite-friends screen: it colors the reward text, hides or shows the reward
 * explanation depending on premium status and a stored preference, and wires the invite button to
 * share a referral code. The view model is scoped to the activity, so this screen and the reward
 * dialog share one set of reward streams. onCreate starts a reward check, onResume subscribes the
 * button and the reward state, and onPause disposes those subscriptions. When the reward state
 * reports rewards and pending rewards are stored, one reward dialog is shown as a child fragment.
 */
package com.privolor.feature.invite;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.jakewharton.rxbinding2.view.RxView;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.events.BackButtonEvent;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.BusUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class InviteFriendsFragment extends BaseFragment {
    private TextView installCountView;
    private View inviteButton;
    private View explainRewardsGroup;

    private InviteViewModel viewModel;
    private CompositeDisposable disposables;
    private EventLogger rewardHelper;

    /**
     * Returns a live container and replaces it when it is missing or already disposed. A disposed
     * CompositeDisposable disposes anything added to it at once, so each resume after onPause
     * needs a new one.
     */
    private CompositeDisposable getDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_invite_friend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardHelper = new EventLogger(getContext());
        // Scoped to the activity, not this fragment, so RewardInviteDialog gets the same instance
        // and sees what this check emits.
        viewModel = ViewModelProviders.of(getActivity()).get(InviteViewModel.class);
        // Runs once per fragment creation, before any view exists. The result arrives later
        // through the view model's rewardEvents subject.
        viewModel.checkRewards();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friend, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposables != null) {
            // Stops click handling and reward updates while paused; onResume subscribes again
            // through getDisposables.
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeInviteButton();
        // Posts a BackButtonEvent flagged true on the shared bus every time the screen resumes.
        BusUtils.getBus().post(new BackButtonEvent(true));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inviteButton = view.findViewById(R.id.invite_btn);
        installCountView = view.findViewById(R.id.invite_btn_install_count);
        explainRewardsGroup = view.findViewById(R.id.invite_group_explain_rewards);
        TextView bigRewardText = view.findViewById(R.id.invite_text_install_big_reward);
        String proVersion = getString(R.string.appinv_pro_version);
        // The pro-version string is inserted into the reward text, and its first occurrence is
        // then colored with the purchase-button color.
        bigRewardText.setText(highlightText(getString(R.string.appinv_big_reward_text,
                proVersion),
                proVersion,
                ContextCompat.getColor(getContext(), R.color.android_purchase_button)));

        // Premium users skip the explanation, and so do users who have already been shown it.
        boolean isInviteRewardsExplained = SubscriptionPrefs.isPremiumUser(getContext()) || AppPreferences.isInviteRewardsExplained(getContext());
        explainRewardsGroup.setVisibility(isInviteRewardsExplained ? View.GONE : View.VISIBLE);
        // Without the rewards explanation, center the invite button and hide the install counter
        if (isInviteRewardsExplained) {
            View btnText = view.findViewById(R.id.invite_btn_text);
            // The cast holds only while the button text sits in a RelativeLayout. Replacing start
            // alignment with centering puts the label in the middle once the icon is hidden.
            RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) btnText.getLayoutParams();
            textLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            btnText.setLayoutParams(textLayoutParams);
            view.findViewById(R.id.invite_btn_icon).setVisibility(View.GONE);
            installCountView.setVisibility(View.GONE);
        }
        // Logged on every view creation, including when the view is rebuilt for the same fragment.
        rewardHelper.logInviteScreenShown();
    }

    /**
     * Colors only the first occurrence of textToHighlight, from its start index for its length.
     * The span is exclusive at both ends, so text inserted at its edges does not take the color.
     */
    private SpannableString highlightText(String originalText, String textToHighlight, int color) {
        SpannableString spannableString = new SpannableString(originalText);
        int startIndex = originalText.indexOf(textToHighlight);
        ForegroundColorSpan highlightColor = new ForegroundColorSpan(color);
        spannableString.setSpan(highlightColor, startIndex, startIndex + textToHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void subscribeInviteButton() {
        // Each click disables the button before the code lookup, so further taps are ignored while
        // the share starts. The button is enabled again only after the chooser is launched.
        Disposable inviteButtonEvents = RxView.clicks(inviteButton)
                .doOnNext(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        inviteButton.setEnabled(false);
                        rewardHelper.logInviteButtonClick();
                    }
                })
                .map(InviteHelper.inviteCodeProvider(getContext()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                          @Override
                          public void accept(String code) {
                              // Runs on the main thread because of the observeOn above. The code
                              // is the stored referral code, or a newly generated one that was
                              // saved on first use.
                              InviteHelper.shareInvite(getActivity(), code, getString(R.string.appinv_invite_text));
                              inviteButton.setEnabled(true);
                          }
                      },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) {

                            }
                        });

        getDisposables().add(inviteButtonEvents);

        // The reward state is a BehaviorSubject, so this runs at once with the latest value on
        // each resume, and again on every later emission.
        Disposable rewardEvents = viewModel.getRewardState().subscribe((Consumer<Boolean>) hasRewards -> {
            int prevInstallCount = AppPreferences.getPendingInviteRewards(getContext());
            // Both conditions must hold. For example, a true state with zero stored pending
            // rewards only refreshes the counter.
            if (hasRewards && prevInstallCount > 0) {
                showRewardDialog();
            }
            // Runs for every emission, true or false, so the counter always shows the redeemed
            // count after a state change.
            updateInstallCount();
        }, (Consumer<Throwable>) error -> {
        });

        getDisposables().add(rewardEvents);
    }

    private void updateInstallCount() {
        // Shows redeemed installs against a cap of 5, so 3 redeemed gives "3/5". The same cap of 5
        // is used in InviteHelper.isMaxRewardsReached.
        final int installCount = AppPreferences.getRedeemedInstallCount(getContext());
        final int limit = 5;
        String installCountText = installCount + "/" + limit;
        installCountView.setText(installCountText);
    }

    private void showRewardDialog() {
        FragmentManager fm = getChildFragmentManager();
        // Flushes pending child transactions so that a dialog shown by an earlier emission can be
        // found by its tag. Without this, two quick emissions could both pass the check and stack
        // two dialogs.
        fm.executePendingTransactions();
        Fragment existingFragment = fm.findFragmentByTag("RewardInviteDialog");
        if (existingFragment != null) {
            return;
        }
        DialogFragment dialog = new RewardInviteDialog();
        dialog.show(getChildFragmentManager(), "RewardInviteDialog");
    }
}
