/*
 * Shows the subscription offer with a preview video filling the background container, records
 * show, close and click events, and hands skip or buy to the activity's MainViewModel. The view
 * model and event helper come from onCreate, so the buttons wired in onViewCreated need that call
 * to have run. The video is an ExoPlayerFragment committed into subscription_offer_bg through the
 * child fragment manager.
 */
package com.privolor.feature.subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.helper.FirebaseEventLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.fragment.ExoPlayerFragment;

public class SubscriptionOfferWithVideo extends Fragment {

    private MainViewModel viewModel;
    private FirebaseEventLogger purchaseHelper;

    public SubscriptionOfferWithVideo() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here. Scoping to the activity makes closeSubscribeOffer
        // and buySubscriptionMonthly act on the instance the activity shares.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        purchaseHelper = new FirebaseEventLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription_offer_v1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        View skipView = view.findViewById(R.id.subscription_offer_skip);
        View buyView = view.findViewById(R.id.subscription_offer_buy);

        skipView.setOnClickListener(v -> {
            logEvent("screen_subscribe_offer", "close");
            viewModel.closeSubscribeOffer();
        });

        buyView.setOnClickListener(v -> {
            logEvent("screen_subscribe_offer", "click");
            purchaseHelper.logPremiumOfferShown();
            viewModel.buySubscriptionMonthly();
        });

        // A saved state means the child fragment manager has already restored the player, so a new
        // one is committed only on first creation.
        if(savedInstanceState == null){
            showVideo();
        }

        logEvent("screen_subscribe_offer", "show");
    }

    /**
     * Wraps the analytics call so that any exception is reported to CrashReporter and the caller
     * carries on.
     */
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

    private void showVideo(){
        Context context = getContext();

        // Plain concatenation: a base of "BASE/" yields
        // "BASE/videos/luxuarydiamondlivewallpaper_preview.mp4", so the base needs its trailing
        // slash.
        String videoUrl = ServerUrls.getBaseUrl(context) + "videos/luxuarydiamondlivewallpaper_preview.mp4";
        ExoPlayerFragment videoFragment = ExoPlayerFragment.newInstance(videoUrl, "", 0.64375F);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction  fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment already sits in the background container. The tag lets
        // the player be found later with findFragmentByTag.
        fragmentTransaction.replace(R.id.subscription_offer_bg, videoFragment, "ExoPlayerFragment");
        fragmentTransaction.commit();
    }
}
