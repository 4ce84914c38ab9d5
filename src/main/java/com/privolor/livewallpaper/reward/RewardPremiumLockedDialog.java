/*
 * Dialog offering full access when a premium reward is locked. The buy button asks the shared view
 * model to start the purchase, and the price of the "full_access" SKU is shown once billing state
 * reports SKU details. Price updates are subscribed in onResume and disposed in onPause, so the
 * dialog listens only while resumed, and getDisposables supplies a fresh container for each
 * resume.
 */
package com.privolor.livewallpaper.reward;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.privolor.livewallpaperpro.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class RewardPremiumLockedDialog extends DialogFragment {

    /**
     * Taken from the activity's ViewModel store, so it outlives this dialog and is shared with
     * other users of that activity.
     */
    private RewardsViewModel viewModel;
    private CompositeDisposable disposables;
    private TextView buyPriceText;

    /**
     * Supplies a new container when none exists or the old one is disposed, so resubscribing
     * after a pause has somewhere to go.
     */
    private CompositeDisposable getDisposables() {
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reward_premium_locked, container);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return view;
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
        // onViewCreated runs before onResume, so buyPriceText is bound before any price arrives.
        subscribeToPrices();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        buyPriceText = view.findViewById(R.id.reward_premium_locked_buy_price);
        // The price stays hidden until a matching SKU is found, so with billing errors or no
        // full_access SKU it never appears.
        buyPriceText.setVisibility(View.GONE);
        view.findViewById(R.id.reward_premium_locked_btn_buy).setOnClickListener(it -> {
            // The dialog stays open after starting a purchase.
            viewModel.purchaseFullAccess();
        });
        view.findViewById(R.id.reward_premium_locked_btn_no).setOnClickListener(it -> {
            if (getShowsDialog()) {
                dismiss();
            }
        });
    }

    /**
     * Billing errors are dropped, which also ends this subscription until the next resume.
     */
    private void subscribeToPrices() {
        getDisposables().add(viewModel.getBillingObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(billingState -> {
                    if (billingState.hasSkuDetails()) {
                        showPrice(billingState.skuDetails);
                    }
                }, throwable -> { /* ignore */ }));
    }

    /**
     * Takes the first SKU whose id is "full_access" and shows its formatted price string; a null
     * or empty list, or no match, leaves the view unchanged.
     */
    private void showPrice(List<SkuDetails> skuDetails) {
        if (skuDetails == null || skuDetails.isEmpty()) {
            return;
        }

        SkuDetails fullAccessSku = null;
        for (SkuDetails skuDetailsInfo : skuDetails) {
            if ("full_access".equals(skuDetailsInfo.getSku())) {
                fullAccessSku = skuDetailsInfo;
                break;
            }
        }

        if (fullAccessSku == null) {
            return;
        }

        buyPriceText.setText(fullAccessSku.getPrice());
        buyPriceText.setVisibility(View.VISIBLE);
    }
}
