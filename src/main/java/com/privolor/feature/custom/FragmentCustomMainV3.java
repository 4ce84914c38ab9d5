/*
 * Shows the three creator buttons and an ad slot, using the activity-scoped MainViewModel and
 * CustomMainViewModel. Taps go to the view model's open methods for video, slideshow and parallax.
 * On each resume the fragment subscribes to the interstitial ad stream until the matching pause,
 * and any AdMob native ad in it is rendered into the slot, which is then made visible.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;

public class FragmentCustomMainV3 extends BaseFragment implements TitleProvider, MainPageFragment.IVisible {

    private View videoButton;
    private View slideshowButton;
    private View parallaxButton;
    private ViewGroup adContainer;
    private MainViewModel mainViewModel;
    private CustomMainViewModel viewModel;

    /**
     * Replaces any earlier ad view before showing the slot.
     */
    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(nativeAd, R.layout.admob_native_home);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Holders that are null, empty or lack an AdMob ad leave the slot untouched.
     */
    private void displayNative(NativeAdHolder2 nativeAdHolder) {
        if (nativeAdHolder != null && !nativeAdHolder.isEmpty && nativeAdHolder.hasAdMobAd()) {
            displayAdmobNative(nativeAdHolder.adMobAd);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
        viewModel.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on every resume; AutoDispose disposes it at onPause, and stream errors are
        // ignored.
        mainViewModel.getInterstitialAdStream()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(nativeAdHolder -> displayNative(nativeAdHolder), e -> { });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        videoButton = view.findViewById(R.id.createCustomVideoButton);
        slideshowButton = view.findViewById(R.id.createCustomSlideshowButton);
        parallaxButton = view.findViewById(R.id.createCustomParallaxButton);
        adContainer = view.findViewById(R.id.main_native_ad_button);

        videoButton.setOnClickListener(v -> viewModel.openVideoAdd());
        slideshowButton.setOnClickListener(v -> viewModel.openSlideshowAdd());
        parallaxButton.setOnClickListener(v -> viewModel.openParallaxAdd());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_main_v3;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    @Override
    public void onVisible() { }
}
