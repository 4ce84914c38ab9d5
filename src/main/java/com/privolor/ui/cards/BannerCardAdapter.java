/*
 * Wraps an already built ad banner view as a list item so it can sit among other cards; its helper
 * hands back that same view instead of inflating a new one.
 */
package com.privolor.ui.cards;

import android.view.View;
import android.view.ViewGroup;

import com.privolor.ui.adapter.GenericAdapter;

//----------------------------------------------------------------------------------------------------------
// Ad banner card showing a prebuilt view
//----------------------------------------------------------------------------------------------------------
public class BannerCardAdapter implements GenericAdapter.Item2 {
    private View bannerView;

    public BannerCardAdapter(View banner) {
        this.bannerView = banner;
    }

    /**
     * Only helpers obtained after this call see the new view, because each helper keeps the
     * reference it was created with.
     */
    public void setBannerView(View bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        return new BannerViewHelper(bannerView);
    }

    private static class BannerViewHelper implements GenericAdapter.GenericViewHelper {
        private final View bannerView;

        BannerViewHelper(View banner) {
            this.bannerView = banner;
        }

        @Override
        public View createView(ViewGroup parent, GenericAdapter.Item2 card) {
            // Every call returns the same View instance, and an Android view can have only one
            // parent at a time.
            return bannerView;
        }

        @Override
        public void bindView(View view, GenericAdapter.Item2 card) {
        }

        @Override
        public ViewType getViewType() {
            return ViewType.BannerAd;
        }

        @Override
        public float getHeightRatio() {
            return 0;
        }
    }
}
