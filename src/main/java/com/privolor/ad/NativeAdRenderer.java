/*
 * Turns an AdMob native ad into a view. inflate picks a wrapper layout by ad format, fills it with
 * the caller's layout and binds the ad's assets to views found by fixed ids. The same ids serve
 * both formats, with the content path mapping its logo to the app_icon view. Each binder registers
 * its asset views with the SDK ad view and calls setNativeAd last. A NativeAd of any other type
 * gets an empty View.
 */
package com.privolor.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class NativeAdRenderer {

    private Context context;

    public NativeAdRenderer(final Context context) {
        this.context = context;
    }

    public View inflate(NativeAd ad, int layoutId) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        if (ad instanceof NativeAppInstallAd) {
            final NativeAppInstallAd installAd = (NativeAppInstallAd) ad;
            // Inflated without a parent. The inner container must be a NativeAppInstallAdView, as
            // the cast below needs.
            final View innerContainer = inflater.inflate(R.layout.admob_native_container_appinstall, null);
            final ViewGroup adContainer = innerContainer.findViewById(R.id.admob_native_container);
            // Attaching the caller's layout inside the ad view lets the binder's findViewById
            // calls reach its asset views.
            inflater.inflate(layoutId, adContainer, true);
            bindInstallAd(installAd, (NativeAppInstallAdView) adContainer);
            // Returns the ad view itself rather than the wrapper root.
            return adContainer;
        } else if(ad instanceof NativeContentAd) {
            NativeContentAd contentAd = (NativeContentAd)ad;
            final View innerContainer = inflater.inflate(R.layout.admob_native_container_content, null);
            final ViewGroup adContainer = innerContainer.findViewById(R.id.admob_native_container);
            inflater.inflate(layoutId, adContainer, true);
            bindContentAd(contentAd, (NativeContentAdView) adContainer);
            return adContainer;
        }
        // An unknown format gets a blank view, so callers always receive something to add.
        return new View(context);
    }

    /**
     * The headline and call-to-action views are written without null checks, so the inflated
     * layout must contain both ids; body, icon and image are optional.
     */
    private void bindInstallAd(final NativeAppInstallAd ad,
                     final NativeAppInstallAdView nativeAppInstallAdView) {
        // Registering asset views tells the SDK which views belong to the ad, so that clicks on
        // them are attributed to it.
        nativeAppInstallAdView.setHeadlineView(nativeAppInstallAdView.findViewById(R.id.headline));
        nativeAppInstallAdView.setCallToActionView(nativeAppInstallAdView.findViewById(R.id.call_to_action));
        nativeAppInstallAdView.setIconView(nativeAppInstallAdView.findViewById(R.id.app_icon));
        nativeAppInstallAdView.setImageView(nativeAppInstallAdView.findViewById(R.id.image));
        nativeAppInstallAdView.setBodyView(nativeAppInstallAdView.findViewById(R.id.appinstall_body));
        ((TextView) nativeAppInstallAdView.getHeadlineView())
                .setText(ad.getHeadline());

        if (nativeAppInstallAdView.getBodyView() != null) {
            ((TextView) nativeAppInstallAdView.getBodyView()).setText(ad.getBody());
        }
        ((TextView) nativeAppInstallAdView.getCallToActionView()).setText(ad.getCallToAction());
        // Made visible once the drawable is set; an icon view in the layout requires the ad to
        // supply an icon.
        if(nativeAppInstallAdView.getIconView()!=null) {
            ((ImageView) nativeAppInstallAdView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            nativeAppInstallAdView.getIconView().setVisibility(View.VISIBLE);
        }

        List<NativeAd.Image> images = ad.getImages();
        if (nativeAppInstallAdView.getImageView() != null) {
            // Only the first image is shown, and an empty list leaves the layout's image
            // untouched.
            if(images.size() > 0) {
                ((ImageView) nativeAppInstallAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        }

        // INVISIBLE rather than GONE, so a missing price still keeps its space in the layout;
        // store and rating follow the same rule.
        if (nativeAppInstallAdView.getPriceView() != null) {
            if (ad.getPrice() == null) {
                nativeAppInstallAdView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                nativeAppInstallAdView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) nativeAppInstallAdView.getPriceView()).setText(ad.getPrice());
            }
        }
        if (nativeAppInstallAdView.getStoreView() != null) {
            if (ad.getStore() == null) {
                nativeAppInstallAdView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                nativeAppInstallAdView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) nativeAppInstallAdView.getStoreView()).setText(ad.getStore());
            }
        }
        // The rating comes as a Double and is set as a float.
        if (nativeAppInstallAdView.getStarRatingView() != null) {
            if (ad.getStarRating() == null) {
                nativeAppInstallAdView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) nativeAppInstallAdView.getStarRatingView())
                        .setRating(ad.getStarRating().floatValue());
                nativeAppInstallAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }
        // Called after every asset is registered and filled, so the SDK binds to the final views.
        nativeAppInstallAdView.setNativeAd(ad);
    }

    /**
     * Unlike the install path, every text write here is null-checked, so a layout may omit any
     * asset.
     */
    private void bindContentAd(final NativeContentAd ad,
                               final NativeContentAdView contentAdView) {
        contentAdView.setHeadlineView(contentAdView.findViewById(R.id.headline));
        contentAdView.setCallToActionView(contentAdView.findViewById(R.id.call_to_action));
        // The logo uses the app_icon id and the body uses the appinstall_body id, so one layout
        // fits both formats.
        contentAdView.setLogoView(contentAdView.findViewById(R.id.app_icon));
        contentAdView.setImageView(contentAdView.findViewById(R.id.image));
        contentAdView.setBodyView(contentAdView.findViewById(R.id.appinstall_body));
        if(contentAdView.getHeadlineView() != null) {
            ((TextView) contentAdView.getHeadlineView()).setText(ad.getHeadline());
        }
        if(contentAdView.getBodyView()!=null) {
            ((TextView) contentAdView.getBodyView()).setText(ad.getBody());
        }
        if(contentAdView.getCallToActionView() != null) {
            ((TextView) contentAdView.getCallToActionView()).setText(ad.getCallToAction());
        }
        if(contentAdView.getAdvertiserView() != null) {
            ((TextView) contentAdView.getAdvertiserView()).setText(ad.getAdvertiser());
        }

        List<NativeAd.Image> images = ad.getImages();

        if (contentAdView.getImageView() != null) {
            if(images.size() > 0) {
                ((ImageView) contentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }
        }

        NativeAd.Image logoImage = ad.getLogo();
        if (contentAdView.getLogoView() != null) {
            // A missing logo hides the view but keeps its space.
            if (logoImage == null) {
                contentAdView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(logoImage.getDrawable());
                contentAdView.getLogoView().setVisibility(View.VISIBLE);
            }
        }

        contentAdView.setNativeAd(ad);
    }
}
