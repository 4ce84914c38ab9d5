/*
 * Shows the same premium offer layout and feature list as PremiumOfferFragment, with the same
 * event names. Skip calls dismissPremiumOffer instead of closePremiumOffer, and buy calls
 * buyPremiumUnlimited instead of buyPremiumUnlimitedRetry. Because both screens log under
 * "screen_premium_offer" with the same actions, analytics cannot tell them apart. The view model
 * is fetched from the activity in onCreate and then used by the click handlers.
 */
package com.privolor.feature.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainViewModel;

public class PremiumOfferProVersion extends Fragment {

  private MainViewModel viewModel;
  private PremiumFeatureAdapter adapter;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Activity-scoped, so this fragment shares one MainViewModel with the activity; the fragment
    // is attached by onCreate, so getActivity() is set.
    viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_premium_offer, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    view.findViewById(R.id.premium_offer_skip).setOnClickListener(v -> {
      trackEvent("screen_premium_offer", "close");
      // Logging comes first, so the close is recorded even if dismissing removes this fragment.
      viewModel.dismissPremiumOffer();
    });

    view.findViewById(R.id.premium_offer_buy).setOnClickListener(v -> {
      trackEvent("screen_premium_offer", "click");
      viewModel.buyPremiumUnlimited();
    });

    RecyclerView recyclerView = view.findViewById(R.id.premium_offer_features);
    // The item list is the fixed feature array, so content changes never resize the RecyclerView.
    recyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
    adapter = createAdapter();
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    trackEvent("screen_premium_offer", "show");
  }

  /**
   * Exceptions from the logger are reported through CrashReporter rather than thrown to the click
   * handler.
   */
  private void trackEvent(String screen, String action) {
    try {
      Bundle params = new Bundle();
      params.putString("action", action);
      AppEventsLogger.newLogger(getContext()).logEvent(screen, params);
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }

  private PremiumFeatureAdapter createAdapter() {
    return new PremiumFeatureAdapter();
  }
}
