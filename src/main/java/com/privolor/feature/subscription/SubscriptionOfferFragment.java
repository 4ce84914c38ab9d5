/*
 * Shows a subscription offer over a background picture, logs its show, close and click actions as
 * analytics events, and hands the user's choice to the host activity's MainViewModel. onCreate
 * must run first, because the click handlers set up in onViewCreated use the view model and event
 * helper it creates. The background comes from the stored theme config when that config names a
 * paired preview image, and from a bundled drawable otherwise.
 */
package com.privolor.feature.subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.Picasso;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.helper.FirebaseEventLogger;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.utils.StringUtils;

public class SubscriptionOfferFragment extends Fragment {

    private MainViewModel viewModel;
    private FirebaseEventLogger purchaseHelper;

    private ImageView backgroundView;

    public SubscriptionOfferFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be attached here. Scoping to the activity means every screen of that
        // activity gets the same MainViewModel instance.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        purchaseHelper = new FirebaseEventLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscription_offer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Kept as a field so loadBackground can give it to Picasso as the image target.
        backgroundView = view.findViewById(R.id.subscription_offer_bg);

        View skipView = view.findViewById(R.id.subscription_offer_skip);
        View buyView = view.findViewById(R.id.subscription_offer_buy);

        skipView.setOnClickListener(v -> {
            logEvent("screen_subscribe_offer", "close");
            viewModel.closeSubscribeOffer();
        });

        // Logs the click, records it through the helper, then starts the monthly purchase flow in
        // the view model.
        buyView.setOnClickListener(v -> {
            logEvent("screen_subscribe_offer", "click");
            purchaseHelper.logPremiumOfferShown();
            viewModel.buySubscriptionMonthly();
        });

        loadBackground();
        logEvent("screen_subscribe_offer", "show");
    }

    /**
     * Sends one app event with a single "action" parameter. Any exception goes to CrashReporter,
     * so analytics trouble cannot break view setup or a click.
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

    private void loadBackground(){
        Context context = getContext();
        ConfigResponse config = OnboardingPrefs.getThemeConfig(context);
        // config itself is not checked, so getThemeConfig must return an object. Only a missing
        // pairedLW or an empty preview_por leads to the bundled image.
        if(config.pairedLW != null
                && StringUtils.isNotEmpty(config.pairedLW.preview_por)){
            // The URL is plain concatenation, so the base must end in a slash: "BASE/" with
            // preview_por "a.jpg" gives "BASE/images/a.jpg".
            Picasso.get().load(ServerUrls.getLiveWallpaperUrl(context) + "images/" + config.pairedLW.preview_por).into(backgroundView);
        } else {
            Picasso.get().load(R.drawable.img_subscribedefault).into(backgroundView);
        }
    }
}
