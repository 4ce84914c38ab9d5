/*
 * Lets the user type a promotion code, sends it with the user UUID to the redeem API, and turns
 * the reply into either a status line or a gem reward. onViewCreated binds the views and wires OK
 * to redeemCode. redeemCode checks the input, locks OK and subscribes to the request. handleResult
 * checks the reward and, on success, rebinds OK so the gems are credited only when the user taps
 * it again. The pending request is held in redeemDisposable and disposed in onDestroyView.
 */
package com.privolor.livewallpaper.redeem;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.network.RetrofitFactory;
import com.privolor.network.RetrofitFactory.ShareApi;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class RedeemDialogFragment extends DialogFragment {
    private TextView titleView;
    private EditText inputField;
    private TextView statusText;
    private TextView successMessage;

    private TextView okButton;
    /**
     * Retrofit service built lazily by getViewModel and reused for every later redeem attempt of
     * this fragment instance.
     */
    private ShareApi viewModel;
    /**
     * Subscription of the redeem request in flight; it is disposed with the view so its callbacks
     * stop once the views are gone.
     */
    private Disposable redeemDisposable;
    private void enableOkButton() {
       okButton.setEnabled(true);
    }

    private void showInfoStatus(int infoTextResId) {
        showStatus(infoTextResId, R.color.colorTextPrimary);
    }

    private ShareApi getViewModel() {
        if (viewModel == null) {
            viewModel = RetrofitFactory.createService(ShareApi.class, ServerUrls.getApiRoot());
        }

        return viewModel;
    }

    public RedeemDialogFragment() {
    }

    private void hideStatusText() {
        statusText.setVisibility(View.INVISIBLE);
    }

    private void hideSuccessMessage() {
        successMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * Rejects an empty code with an error and makes no network call. Otherwise OK stays disabled
     * until the request terminates, so repeated taps cannot send duplicate requests.
     */
    private void redeemCode() {
        hideKeyboard(getActivity());
        String promotionCode = inputField.getText().toString();
        if (StringUtils.isEmpty(promotionCode)) {
            showErrorStatus(R.string.redeem_status_empty_text);
            return;
        }

        disableOkButton();

        showInfoStatus(R.string.redeem_status_processing);
        String userUuid = AppPreferences.getOrCreateUserUuid(getActivity());
        redeemDisposable = getViewModel()
                .redeemPromoCode(userUuid, promotionCode)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    // Runs on both success and error, so OK becomes usable again for another
                    // attempt.
                    enableOkButton();
                })
                .subscribe((RedeemRequestResult result) -> {
                    // isValid already rejects replies with an empty value, so handleResult always
                    // gets a non-empty value string.
                    if (result.isValid()) {
                        handleResult(result);
                    } else {
                        showErrorStatus(R.string.redeem_status_invalid_code);
                    }
                }, (Throwable e) -> showErrorStatus(R.string.redeem_status_error),
                        () -> {
                        });
    }

    private void showSuccessMessage() {
        successMessage.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title and background are styled only in dialog mode, before the layout is returned;
        // as an embedded fragment there is no dialog window to style.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_redeem_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.redeem_title);
        inputField = view.findViewById(R.id.redeem_input);
        statusText = view.findViewById(R.id.redeem_status_text);
        successMessage = view.findViewById(R.id.redeem_success_message);
        okButton = view.findViewById(R.id.redeem_btn_ok);

        // Initial OK action; handleResult replaces this listener after a successful gems reply.
        okButton.setOnClickListener(v -> {
            redeemCode();
        });

        view.findViewById(R.id.redeem_btn_close).setOnClickListener(v -> {
            if (getShowsDialog()) {
                dismiss();
            }
        });
        // Both feedback lines start INVISIBLE rather than GONE, so they keep their space and
        // showing them later does not shift the layout.
        hideStatusText();
        hideSuccessMessage();
    }

    @Override
    public void onDestroyView() {
        if (redeemDisposable != null) {
            redeemDisposable.dispose();
            redeemDisposable = null;
        }
        super.onDestroyView();
    }

    private void hideInput() {
        inputField.setVisibility(View.INVISIBLE);
    }

    private void disableOkButton() {
        okButton.setEnabled(false);
    }

    /**
     * Only the gems reward type is accepted, and its value must parse to a positive int. "25"
     * gives 25 gems, while "abc" (parse error, treated as 0) or "-3" shows the invalid-value error
     * and leaves the input open for another try.
     */
    private void handleResult(RedeemRequestResult result) {
        if (result.isGemsReward()) {
            int gemsCount;
            try {
                gemsCount = Integer.parseInt(result.value);
            } catch (NumberFormatException e) {
                gemsCount = 0;
            }

            if (gemsCount <= 0) {
                showErrorStatus(R.string.redeem_status_invalid_reward_value);
                return;
            }

            hideInput();
            hideStatusText();
            showSuccessMessage();
            titleView.setText(R.string.reward_premium_unlock_title);
            okButton.setText(R.string.redeem_success_btn);
            // gemsCount is assigned in two places, so the lambda needs this final copy.
            final int rewardGems = gemsCount;
            // The balance changes only when the user taps the relabelled OK; closing with the
            // close button after success credits nothing. The ReceivedRewardGems hint's completed
            // mark is also cleared before dismissing.
            okButton.setOnClickListener(v -> {
                GemManager.getInstance(getActivity())
                        .changeBalance(rewardGems, GemManager.EarnedCreditsContentType.Redeem_Code);
                HintProgressStore.clearCompleted(getActivity(), Hint.ReceivedRewardGems);

                if (getShowsDialog()) {
                    dismiss();
                }
            });
        } else {
            showErrorStatus(R.string.redeem_status_invalid_reward_type);
        }
    }

    private void showErrorStatus(int errorTextRes) {
        showStatus(errorTextRes, R.color.redeem_status_error);
    }

    private void showStatus(int errorTextRes, int redeem_status_error) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(errorTextRes);
        statusText.setTextColor(ContextCompat.getColor(getContext(), redeem_status_error));
    }

    /**
     * Static helper usable from any activity: it does nothing for a null activity and swallows any
     * exception from the system service.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            View focusedView = activity.getCurrentFocus();
            // With nothing focused, a new unattached view supplies the token argument so the call
            // can still be made.
            if (focusedView == null) {
                focusedView = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(
                    focusedView.getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }
}
