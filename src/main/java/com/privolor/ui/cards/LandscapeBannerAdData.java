/*
 * Builds the ad row of a generic list adapter: the row's view helper creates an empty FrameLayout,
 * and on bind inflates the row's native ad into it with the card layout and renders it with the
 * ListItemNew resize mode. FacebookNativeLayout does the inflate-and-replace step and AdViewHelper
 * fixes it to the card layout. DetailLargeBinder is separate: it fills and registers an ad on a
 * detail view that is already inflated.
 */
package com.privolor.ui.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.adapter.GenericAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List row with a Facebook native ad shown as a landscape banner, plus the helpers that inflate
 * and bind Facebook native ad views.
 */
public class LandscapeBannerAdData implements GenericAdapter.Item2 {

    /**
     * Set once in the constructor; bindView reads it back by casting the item to this class.
     */
    private final NativeAd nativeAd;

    public LandscapeBannerAdData(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        // A new helper per call; it keeps no state, so instances are interchangeable.
        return new BannerViewHelper();
    }

    private static class BannerViewHelper implements GenericAdapter.GenericViewHelper {

        @Override
        public ViewType getViewType() {
            return ViewType.BannerAd;
        }

        /** 0: the height comes from the ad layout. */
        @Override
        public float getHeightRatio() {
            return 0;
        }

        @Override
        public View createView(ViewGroup parent, GenericAdapter.Item2 item) {
            // Only an empty container; the ad view is inflated in bindView, and the removeAllViews
            // in FacebookNativeLayout.inflate replaces whatever an earlier bind left in a recycled
            // row.
            return new FrameLayout(parent.getContext());
        }

        @Override
        public void bindView(View view, GenericAdapter.Item2 item) {
            // Assumes the adapter hands this helper only LandscapeBannerAdData items; any other
            // item type fails this cast.
            NativeAd ad = ((LandscapeBannerAdData) item).nativeAd;
            View adView = new AdViewHelper().createAdView(ad, (FrameLayout) view);
            new FacebookAds("", null).renderNativeAd(adView, ad, FacebookAds.Resize.ListItemNew);
        }
    }

    /**
     * Inflates a Facebook native ad with a given layout into a container, replacing what the
     * container held.
     */
    public static class FacebookNativeLayout {
        private final int layoutId;

        public FacebookNativeLayout(int layoutId) {
            this.layoutId = layoutId;
        }

        public View inflate(NativeAd nativeAd, FrameLayout container) {
            // Inflates before clearing, so the container keeps its old content if inflating
            // throws.
            View adView = new NativeAdViewInflater(container.getContext()).inflateAdView(nativeAd, layoutId);
            container.removeAllViews();
            container.addView(adView);
            return adView;
        }
    }

    /** Inflates the list-card ad layout into a card's ad container. */
    public static class AdViewHelper {
        public View createAdView(NativeAd nativeAd, FrameLayout container) {
            return new FacebookNativeLayout(R.layout.facebookad_detail).inflate(nativeAd, container);
        }
    }

    /** Binds a Facebook native ad to the views of an already inflated large detail layout. */
    public static class DetailLargeBinder {
        public void bind(NativeAd nativeAd, View view) {
            // Drops any earlier registration of this ad before it is registered on this view
            // below.
            nativeAd.unregisterView();
            TextView title = view.findViewById(R.id.native_ad_title);
            TextView body = view.findViewById(R.id.native_ad_body);
            TextView callToAction = view.findViewById(R.id.native_ad_call_to_action);
            View media = view.findViewById(R.id.native_ad_media);
            // Each view is optional, so layouts lacking some of these ids still bind without a
            // NullPointerException.
            if (title != null) title.setText(nativeAd.getAdvertiserName());
            if (body != null) body.setText(nativeAd.getAdBodyText());
            if (callToAction != null) callToAction.setText(nativeAd.getAdCallToAction());
            // Only the title and call-to-action views are made clickable; the body text is not.
            List<View> clickableViews = new ArrayList<>();
            if (title != null) clickableViews.add(title);
            if (callToAction != null) clickableViews.add(callToAction);
            // When the layout has no MediaView under native_ad_media, a new MediaView that is not
            // in the layout is passed instead.
            nativeAd.registerViewForInteraction(view,
                    media instanceof MediaView ? (MediaView) media : new MediaView(view.getContext()), clickableViews);
        }
    }
}
