/*
 * Shows the three creator buttons and a native ad slot, using the activity-scoped MainViewModel
 * and CustomMainViewModel. Each tap asks the view model to load and open a creator. While it
 * loads, the view model's BEGIN_AD_LOADING and FINISH_AD_LOADING actions show and dismiss a
 * loading dialog tracked by the tag LoadingDialog. On each resume the fragment subscribes to the
 * interstitial ad stream and renders any AdMob native ad into the slot.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;

public class FragmentCustomMainV2 extends BaseFragment implements TitleProvider, MainPageFragment.IVisible {

    private View videoButton;
    private View slideshowButton;
    private View parallaxButton;
    private ViewGroup adContainer;
    private MainViewModel mainViewModel;
    private CustomMainViewModel viewModel;

    private final Observer<CustomMainViewModel.UserAction> userActionObserver = userAction -> {
        switch (userAction) {
            case BEGIN_AD_LOADING:
                showLoadingDialog();
                break;
            case FINISH_AD_LOADING:
                dismissLoadingDialog();
                break;
        }
    };

    /**
     * Replaces any earlier ad view. For premium users the ad is still inflated, but the slot is
     * hidden right after being shown.
     */
    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(nativeAd, R.layout.admob_native_home);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        if (AppPreferences.isPremiumPurchased(getContext()))
            adContainer.setVisibility(View.GONE);
    }

    /**
     * Holders that are null, empty or lack an AdMob ad leave the slot as it is.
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
        viewModel.getActionLiveData().observe(this, userActionObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // AutoDispose ends this subscription at the matching lifecycle event (onPause for one made
        // in onResume), so at most one is active at a time. Stream errors are ignored.
        mainViewModel.getInterstitialAdStream()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(nativeAdHolder -> displayNative(nativeAdHolder), e -> {
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        videoButton = view.findViewById(R.id.createCustomVideoButton);
        slideshowButton = view.findViewById(R.id.createCustomSlideshowButton);
        parallaxButton = view.findViewById(R.id.createCustomParallaxButton);
        adContainer = view.findViewById(R.id.main_native_ad_button);

        videoButton.setOnClickListener(v -> viewModel.loadVideoAndOpen());
        slideshowButton.setOnClickListener(v -> viewModel.loadSlideshowAndOpen());
        parallaxButton.setOnClickListener(v -> viewModel.loadParallaxAndOpen());
    }

    private void dismissLoadingDialog() {
        // Found by tag rather than held in a field, so it also reaches a dialog the fragment
        // manager restored. If nothing carries the tag, nothing happens.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("LoadingDialog");
        if (fragment != null && fragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    private void showLoadingDialog() {
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager(), "LoadingDialog");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_custom_main_v2;
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    @Override
    public void onVisible() { }
}
