/*
 * Shows the VIP subscription offer with close, start and privacy policy buttons, and fills in the
 * monthly price when the billing details are already known. Clicks are logged as analytics events
 * and then passed to the activity's MainViewModel. onCreate must have obtained that view model
 * before onViewCreated wires the buttons.
 */
package com.privolor.feature.subscription;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.SkuDetails;
import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.AppConfig;
import com.privolor.helper.FirebaseEventLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.ThemeActions;

public class SubscriptionVipOfferFragment extends BaseFragment {

    private MainViewModel viewModel;
    private FirebaseEventLogger purchaseHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException if the fragment is not attached, rather
        // than passing null to the provider.
        viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
        purchaseHelper = new FirebaseEventLogger(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_subscription_offer_v4;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        view.findViewById(R.id.close).setOnClickListener(v -> closeOffer());
        view.findViewById(R.id.start_now).setOnClickListener(v -> startSubscription());
        view.findViewById(R.id.privacy_policy).setOnClickListener(v ->
                ThemeActions.openUri(getContext(), Uri.parse(AppConfig.termsUrl)));

        // findPurchase may return null, for example while product details are not yet loaded. In
        // that case the layout's own description text stays, and it is not refreshed later because
        // this code runs once per view.
        SkuDetails skuDetails = viewModel.findPurchase("monthly_subscription_0_99");
        if(skuDetails != null){
            TextView view_pay_desc = view.findViewById(R.id.payment_description);
            // The price string from SkuDetails is inserted into the pro_payment_description format
            // resource.
            String txt = getString(R.string.pro_payment_description, skuDetails.getPrice());
            view_pay_desc.setText(txt);
        }


        logEvent("screen_subscribe_offer", "show");
    }

    private void logEvent(String event, String action){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            logger.logEvent(event, bundle);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    private void closeOffer(){
        logEvent("screen_subscribe_offer", "close");
        viewModel.closeSubscribeOffer();
    }

    private void startSubscription(){
        logEvent("screen_subscribe_offer", "click");
        purchaseHelper.logPremiumOfferShown();
        viewModel.buySubscriptionMonthly();
    }
}
