/*
 * Builds a view for a Facebook native ad from a caller-supplied layout. inflateAdView clears any
 * earlier registration of the ad and inflates the layout unattached. It fills the text views it
 * finds by id, swaps the media ImageView for a MediaView, and registers the root view for clicks.
 * Any exception is reported and turned into a blank View, so every path returns a non-null View.
 */
package com.privolor.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;

import java.util.ArrayList;
import java.util.List;

public class NativeAdViewInflater {

    private Context context;

    public NativeAdViewInflater(Context context) {
        this.context = context;
    }

    public View inflateAdView(NativeAd nativeAd, int layout) {
        try {
            if (nativeAd != null) {
                // Detaches the ad from any view it was registered on earlier, before it is
                // registered with this new one.
                nativeAd.unregisterView();
            }
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the Ad view.
            final View adView = inflater.inflate(layout, null, false);

            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
            ImageView nativeAdMedia = (ImageView) adView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
            TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            if (nativeAdTitle != null) nativeAdTitle.setText(nativeAd.getAdvertiserName());
            if (nativeAdSocialContext != null) nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            if (nativeAdBody != null) nativeAdBody.setText(nativeAd.getAdBodyText());
            if (nativeAdCallToAction != null) nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // The SDK downloads and displays the ad icon into nativeAdIcon on registration below.
            MediaView adMedia = new MediaView(context);
            // It shows the cover image in a MediaView, which takes the media ImageView's place.
            if (nativeAdMedia != null) {
                ViewGroup parent = (ViewGroup) nativeAdMedia.getParent();
                // The index is read before removal and the ImageView's layout params are reused,
                // so the MediaView lands in the same slot with the same size.
                parent.addView(adMedia, parent.indexOfChild(nativeAdMedia), nativeAdMedia.getLayoutParams());
                parent.removeView(nativeAdMedia);
            }

            // Register the Title and Call to Action to the ad
            List<View> clickableViews = new ArrayList<>();
            if (nativeAdTitle != null) clickableViews.add(nativeAdTitle);
            if (nativeAdCallToAction != null) clickableViews.add(nativeAdCallToAction);
            // Only title and call to action react to clicks. With a null ad this call throws, and
            // the catch returns a blank View.
            nativeAd.registerViewForInteraction(adView, adMedia, nativeAdIcon, clickableViews);
            return adView;
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // failsafe when ad can't be inflated
        return new View(context);
    }
}
