/*
 * Shows a native ad in the detail layout. nativeAd must be assigned before the view is created,
 * and the binder fills the views only once the ad has loaded. The ad is then handed to the ad
 * manager's Facebook handler.
 */
package com.privolor.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.ads.NativeAd;
import com.privolor.ad.AdManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.cards.LandscapeBannerAdData;

    public class DetailAdFragment extends BaseFragment {
        public NativeAd nativeAd;
        LandscapeBannerAdData.DetailLargeBinder detailLarge = new LandscapeBannerAdData.DetailLargeBinder();

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (nativeAd != null && nativeAd.isAdLoaded()) {
                detailLarge.bind(nativeAd, view);
            }
            // handleNativeAd is called even when the ad is null or not yet loaded.
            AdManager.getInstance().getFacebookAds().handleNativeAd(nativeAd,getContext());

            // swallow clicks on the ad container
            View.OnClickListener popEvent = new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            };

            view.findViewById(R.id.rootContainer).setOnClickListener(popEvent);
            view.findViewById(R.id.containerImage).setOnClickListener(popEvent);
            view.findViewById(R.id.txtMessage).setOnClickListener(popEvent);

        }

    @Override
    public int getLayoutId() {
        return R.layout.detail_ad_layout;
    }
}
