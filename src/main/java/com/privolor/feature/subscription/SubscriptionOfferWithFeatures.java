/*
 * Shows a subscription offer whose layout holds a video preview, logs show, close and click
 * analytics events, and forwards skip or buy to the host activity's MainViewModel. onCreate builds
 * the view model and event helper that the click handlers in onViewCreated rely on. The preview
 * plays in an ExoPlayerFragment, placed as a child fragment inside the subscription_offer_video
 * container.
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

public class SubscriptionOfferWithFeatures extends Fragment {

    private MainViewModel viewModel;
    private FirebaseEventLogger purchaseHelper;

    public SubscriptionOfferWithFeatures() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped, so the purchase and close calls go to the MainViewModel instance shared
        // with the host activity. This fails if the fragment is not yet attached.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        purchaseHelper = new FirebaseEventLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription_offer_v2, container, false);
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

        // After recreation the child fragment manager restores the player fragment itself, and
        // adding it here would replace the restored player with a new one. The player is therefore
        // added only on first creation.
        if(savedInstanceState == null){
            showVideo();
        }

        logEvent("screen_subscribe_offer", "show");
    }

    /**
     * Exceptions while logging go to CrashReporter instead of escaping into view setup or a click
     * handler.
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

        // Built from the server base URL plus a fixed path, so the base must end in a slash.
        String videoUrl = ServerUrls.getBaseUrl(context) + "videos/luxuarydiamondlivewallpaper_preview.mp4";
        ExoPlayerFragment videoFragment = ExoPlayerFragment.newInstance(videoUrl, "", 0.64375F);

        // The child manager ties the player's lifecycle to this fragment, so the player is
        // destroyed along with it.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction  fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.subscription_offer_video, videoFragment, "ExoPlayerFragment");
        fragmentTransaction.commit();
    }
}
