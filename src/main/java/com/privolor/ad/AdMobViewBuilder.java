/*
 * Turns a Google native ad into a filled view. inflateAdMobAd checks the ad's subtype and inflates
 * the matching container layout. It takes the NativeAppInstallAdView or NativeContentAdView found
 * under admob_native_container and inflates the caller's layout inside it. Both then go to that
 * subtype's populate method, which binds asset views by id, copies the ad's text and images into
 * them, and ends with setNativeAd. An ad of any other subtype yields a blank View.
 */
package com.privolor.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.privolor.livewallpaperpro.R;

import java.util.List;

/**
 * Builds AdMob native ads from inflated views
 */
public class AdMobViewBuilder {

    private Context context;

    public AdMobViewBuilder(Context context) {
        this.context = context;
    }

    public View inflateAdMobAd(NativeAd nativeAd, int layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (nativeAd instanceof NativeAppInstallAd) {
            NativeAppInstallAd appInstallAd = (NativeAppInstallAd) nativeAd;
            // Show the app install ad.
            View homeView = inflater.inflate(R.layout.admob_native_container_appinstall, null);
            NativeAppInstallAdView adView = (NativeAppInstallAdView) homeView.findViewById(R.id.admob_native_container);
            // Inflate the Ad view.
            inflater.inflate(layout, adView, true);
            populateAppInstallView(appInstallAd, adView);
            // The container view is returned, not the root homeView, so the caller gets the view
            // the ad is registered on.
            return adView;
        } else if (nativeAd instanceof NativeContentAd) {
            NativeContentAd contetAd = (NativeContentAd) nativeAd;
            // Show the content ad.
            View contentView = inflater.inflate(R.layout.admob_native_container_content, null);
            NativeContentAdView adView = (NativeContentAdView) contentView.findViewById(R.id.admob_native_container);
            // Inflate the Ad view.
            inflater.inflate(layout, adView, true);
            populateContentView(contetAd, adView);
            return adView;
        } else {
        }
        // fail safe
        return new View(context);
    }

    /**
     * Headline and call to action are cast and filled without null checks, so the caller's layout
     * must hold TextViews with ids headline and call_to_action. Every other asset is optional and
     * skipped when its view is missing.
     */
    private void populateAppInstallView(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.headline));
        adView.setCallToActionView(adView.findViewById(R.id.call_to_action));
        adView.setIconView(adView.findViewById(R.id.app_icon));
        // The ad layouts hold the image view under the app's own id "image".
        adView.setImageView(adView.findViewById(R.id.image));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));

        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());

        if (adView.getIconView() != null)
            ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        List<NativeAd.Image> images = appInstallAd.getImages();
        // Only the first image is shown. With an empty list the image view keeps whatever the
        // layout gave it.
        if (adView.getImageView() != null && images.size() > 0)
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());

        if (adView.getPriceView() != null) {
            // A missing price hides the view with INVISIBLE, which keeps its space so the layout
            // does not shift. The store and rating blocks below follow the same rule.
            if (appInstallAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(appInstallAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (appInstallAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(appInstallAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (appInstallAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(appInstallAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // setNativeAd runs last, after every asset view is assigned and filled, so the ad is
        // registered with the finished view.
        adView.setNativeAd(appInstallAd);
    }

    /**
     * Unlike the app-install path, every asset here is null-checked, so the layout may hold any
     * subset of the ids.
     */
    private void populateContentView(NativeContentAd contentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.headline));
        // The content ad reuses the appinstall_body id, so one caller layout can serve both ad
        // subtypes. setBodyView is skipped when that view is absent.
        View bodyView = adView.findViewById(R.id.appinstall_body);
        if (bodyView != null) adView.setBodyView(bodyView);
        adView.setCallToActionView(adView.findViewById(R.id.call_to_action));
        // The app_icon slot shows the content ad's logo.
        adView.setLogoView(adView.findViewById(R.id.app_icon));
        adView.setImageView(adView.findViewById(R.id.image));

        if (adView.getHeadlineView() != null)
            ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());

        if (adView.getBodyView() != null)
            ((TextView) adView.getBodyView()).setText(contentAd.getBody());

        if (adView.getCallToActionView() != null)
            ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());

        if (adView.getAdvertiserView() != null)
            ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

        List<NativeAd.Image> images = contentAd.getImages();

        if (adView.getImageView() != null && images.size() > 0)
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());

        NativeAd.Image logoImage = contentAd.getLogo();
        if (adView.getLogoView() != null) {
            if (logoImage == null) {
                // Without a logo the view is GONE, which frees its space, whereas the app-install
                // path uses INVISIBLE for its optional fields.
                adView.getLogoView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                adView.getLogoView().setVisibility(View.VISIBLE);
            }
        }
        adView.setNativeAd(contentAd);
    }
}
