/*
 * Shows a dialog that waits for the shared view model's reward check and then offers to claim the
 * result. Back presses and outside touches do not close it, so the user leaves through its button.
 * onViewCreated shows a spinner and starts the check. onResume waits for a true value on
 * rewardEvents and, after a short delay, fills in the text for either a premium unlock or a gem
 * amount. A true debug argument skips the check and shows a fixed 500-gem message.
 */
package com.privolor.feature.invite;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.livewallpaperpro.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RewardInviteDialog extends DialogFragment {
    private InviteViewModel viewModel;
    private TextView titleView;
    private TextView messageView;
    private View loadingView;
    private View okButton;

    private CompositeDisposable disposables;

    /**
     * Set on the button only once a reward is found, replacing the listener from onViewCreated.
     */
    private View.OnClickListener claimRewardListener = view -> {
        viewModel.claimRewards();
        dismiss();
    };

    private View.OnClickListener dismissListener = view -> dismiss();

    /**
     * A true debugMode makes readSuccessArg return true, so the dialog shows the fixed result and
     * starts no reward check.
     */
    public static RewardInviteDialog newInstance(boolean debugMode) {
        Bundle args = new Bundle();
        args.putBoolean("extra_debug_success", debugMode);
        RewardInviteDialog fragment = new RewardInviteDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same activity-scoped instance the invite screen uses, so rewardEvents here
        // carries the screen's check results.
        viewModel = ViewModelProviders.of(getActivity()).get(InviteViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed keeps the back key from closing the dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            // getShowsDialog is false when the fragment is embedded, and then there is no dialog
            // window to style.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.dialog_reward_invite, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In debug mode nothing is subscribed, and the fixed result from onViewCreated stays on
        // screen.
        if (!readSuccessArg()) {
            // rewardEvents replays its latest value, so a result emitted before this subscription
            // still arrives. Only true passes the filter, so a false result ends in the 10-second
            // timeout and the error branch. A true result is shown 1.5 seconds after it arrives,
            // on the computation scheduler, which is why observeOn moves back to the main thread
            // before the views are touched.
            Disposable subscription = viewModel.getRewardEvents()
                    .doOnSubscribe(subscription1 -> {
                        showLoading();
                        hideResults();
                    })
                    .filter(success -> success)
                    .timeout(10, TimeUnit.SECONDS)
                    .firstElement()
                    .delay(1500, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(rewardAvailable -> {
                        if (rewardAvailable) {
                            titleView.setText(R.string.reward_premium_unlock_title);
                            // At the cap the reward is premium access; otherwise the message
                            // states the gem amount computed from pending rewards.
                            if (InviteHelper.isMaxRewardsReached(getContext())) {
                                messageView.setText(R.string.reward_premium_unlock_message);
                            } else {
                                int rewardGems = viewModel.getPendingGemAmount();
                                messageView.setText(getString(R.string.appinv_receive_gems, rewardGems));
                            }
                            okButton.setOnClickListener(claimRewardListener);
                        } else {
                            showError();
                            okButton.setOnClickListener(dismissListener);
                        }
                        showResults();
                        hideLoading();
                    }, error -> {
                        // On a timeout or stream error, the error text is shown and the button
                        // keeps the listener it already has.
                        showError();
                        showResults();
                        hideLoading();
                    });
            // Added to the container that onPause disposes, so leaving the dialog cancels both the
            // wait and the timeout.
            getDisposables().add(subscription);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.reward_invite_title);
        messageView = view.findViewById(R.id.reward_invite_message);
        loadingView = view.findViewById(R.id.reward_invite_loading);
        okButton = view.findViewById(R.id.reward_invite_ok);
        // By default the button claims and closes; onResume may replace this once a result is
        // known.
        okButton.setOnClickListener(view1 -> {
            viewModel.claimRewards();
            dismiss();
        });

        if (readSuccessArg()) {
            // Mock data
            showResults();
            hideLoading();
            // A fixed 500 gems, the value of one reward in getPendingGemAmount. The button here
            // only dismisses, so nothing is claimed.
            messageView.setText(getString(R.string.appinv_receive_gems, 500));
            okButton.setOnClickListener(dismissListener);
        } else {
            showLoading();
            hideResults();
            // Starts a fresh check each time the view is created; the result reaches onResume's
            // subscription through rewardEvents.
            viewModel.checkRewards();
        }
    }

    /**
     * Missing arguments count as false, as when the dialog is built with new rather than
     * newInstance.
     */
    private boolean readSuccessArg() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        return args.getBoolean("extra_debug_success", false);
    }

    private CompositeDisposable getDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    private void hideResults() {
        // INVISIBLE keeps the views' space in the layout, unlike the GONE used for the spinner.
        titleView.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.INVISIBLE);
    }

    private void showError() {
        titleView.setText(R.string.general_error_title);
        messageView.setText(R.string.redeem_status_error);
    }

    private void showResults() {
        titleView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
