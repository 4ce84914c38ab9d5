/*
 * Loads and tracks Facebook native banners and interstitials per placement enum. loadNativeBanners
 * is the entry point: unless the user is ad-free, it starts every enabled placement. Banners keep
 * a NativeAdHolder whose state guards against loading twice. Interstitials are kept in a map that
 * isInterstitialLoaded and showInterstitial read. SDK listener callbacks update holder state,
 * forward to callback with provider "fb" and, for banners, post BannerAdEvent. renderNativeAd and
 * handleNativeAd act on an ad a screen already shows.
 */
package com.privolor.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.privolor.feature.Config;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Facebook Audience Network ads: one native banner per FacebookBannerId and one interstitial per
 * FacebookInterstitialId. Every ad callback is forwarded to callback (may be null) with provider
 * "fb", and banner results are posted on the bus as BannerAdEvent.
 */
public class FacebookAds {

    /** The real placement ids are not part of this tree. */
    private static final String FACEBOOK_PLACEMENT_ID = "YOUR_FACEBOOK_PLACEMENT_ID";
    private static final String PROVIDER = "fb";

    /**
     * Mutable per-placement record: state moves from idle to loading, then to loaded or error, and
     * nativeAd is the ad of the latest load attempt.
     */
    public static class NativeAdHolder {
        public enum State {
            idle,
            loading,
            loaded,
            error
        }

        public NativeAd nativeAd;
        public State state = State.idle;
    }

    /**
     * Height-to-width ratio of the ad media for each place an ad is shown.
     */
    public enum Resize {
        /**
         * 1f / 1.91f is about 0.524, so the media is roughly half as tall as it is wide.
         */
        ListItemNew(1f / 1.91f);

        final float ratio;

        Resize(float ratio) {
            this.ratio = ratio;
        }
    }

    private final String placementId;
    private final AdCallback callback;
    /**
     * Holders are created on demand by getBannerHolder and are never removed.
     */
    private final Map<FacebookBannerId, NativeAdHolder> banners = new EnumMap<>(FacebookBannerId.class);
    private final Map<FacebookInterstitialId, InterstitialAd> interstitials = new EnumMap<>(FacebookInterstitialId.class);

    public FacebookAds(String placementId, AdCallback callback) {
        this.placementId = placementId;
        this.callback = callback;
    }

    /**
     * Never null: an id that was not loaded gets an idle holder.
     */
    public NativeAdHolder getBannerHolder(FacebookBannerId id) {
        NativeAdHolder holder = banners.get(id);
        if (holder == null) {
            holder = new NativeAdHolder();
            banners.put(id, holder);
        }
        return holder;
    }

    /**
     * The loaded ad of that placement, or null while it is loading, failed or was never loaded.
     */
    public NativeAd getNativeAd(FacebookBannerId id) {
        NativeAdHolder holder = getBannerHolder(id);
        return holder.state == NativeAdHolder.State.loaded ? holder.nativeAd : null;
    }

    /**
     * Loads every banner placement (and the interstitials when they are enabled), unless ads are
     * off or the user is ad free.
     */
    public void loadNativeBanners(Activity activity) {
        // Returns before anything is loaded, so every holder stays as it was.
        if (AdManager.isAdFreeEnabled(activity)) return;
        if (Config.ADS_FACEBOOK_BANNER.isEnabled()) {
            for (FacebookBannerId id : FacebookBannerId.values()) {
                try {
                    // Banners get the application context, while the interstitials below get the
                    // activity itself.
                    loadBanner(activity.getApplicationContext(), id);
                } catch (Exception e) {
                    // A load that throws is marked error. Only loading and loaded are skipped, so
                    // a later loadNativeBanners call retries it.
                    getBannerHolder(id).state = NativeAdHolder.State.error;
                    CrashReporter.logException(e);
                }
            }
        }
        if (Config.ADS_FACEBOOK_INTERSTITIAL.isEnabled()) {
            for (FacebookInterstitialId id : FacebookInterstitialId.values()) {
                try {
                    loadInterstitial(activity, id);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
    }

    private void loadBanner(Context context, final FacebookBannerId id) {
        final NativeAdHolder holder = getBannerHolder(id);
        // Skips a placement that is loading or loaded; idle and error start a fresh load that
        // replaces the holder's ad.
        if (holder.state == NativeAdHolder.State.loading || holder.state == NativeAdHolder.State.loaded) return;
        // The ad is built with the class constant, not the placementId given to the constructor;
        // that field only labels handleNativeAd reports.
        final NativeAd nativeAd = new NativeAd(context, FACEBOOK_PLACEMENT_ID);
        holder.nativeAd = nativeAd;
        // The state is set before loadAd, so a second call made while this load is running returns
        // early.
        holder.state = NativeAdHolder.State.loading;
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // The failure report has no placement id, and the Failed event carries a null ad,
                // so subscribers learn only that some banner failed.
                holder.state = NativeAdHolder.State.error;
                if (callback != null) callback.onAdFailed(AdCallback.AdType.nativeAd, PROVIDER, adError.getErrorCode(), adError.getErrorMessage());
                BusUtils.getBus().post(new BannerAdEvent(BannerAdEvent.Type.Failed, null));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                holder.state = NativeAdHolder.State.loaded;
                // Here the placement name fills the id parameter. In the displayed, clicked and
                // closed callbacks, "fb" fills the id slot and the placement name goes in label.
                if (callback != null) callback.onAdLoaded(AdCallback.AdType.nativeAd, PROVIDER, id.name());
                BusUtils.getBus().post(new BannerAdEvent(BannerAdEvent.Type.Loaded, nativeAd));
            }

            @Override
            public void onAdClicked(Ad ad) {
                // order is the enum ordinal, e.g. Wave_New_Native gives 2; firstFab is always
                // false here.
                if (callback != null) callback.onAdClicked(AdCallback.AdType.nativeAd, PROVIDER, id.name(), id.ordinal(), false);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // The SDK's impression log is what is reported as displayed.
                if (callback != null) callback.onAdDisplayed(AdCallback.AdType.nativeAd, PROVIDER, id.name());
            }
        });
        // Reported before loadAd, so loading always comes before the loaded or failed report for
        // the same placement.
        if (callback != null) callback.onAdLoading(AdCallback.AdType.nativeAd, PROVIDER, id.name());
        nativeAd.loadAd();
    }

    private void loadInterstitial(Context context, final FacebookInterstitialId id) {
        final InterstitialAd interstitialAd = new InterstitialAd(context, FACEBOOK_PLACEMENT_ID);
        // A new interstitial replaces any earlier entry for the id. Unlike banners, no state check
        // stops a reload.
        interstitials.put(id, interstitialAd);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (callback != null) callback.onAdDisplayed(AdCallback.AdType.interstitialAd, PROVIDER, id.name());
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (callback != null) callback.onAdClosed(AdCallback.AdType.interstitialAd, PROVIDER, id.name());
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (callback != null) callback.onAdFailed(AdCallback.AdType.interstitialAd, PROVIDER, adError.getErrorCode(), adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (callback != null) callback.onAdLoaded(AdCallback.AdType.interstitialAd, PROVIDER, id.name());
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Interstitial clicks always report order 0.
                if (callback != null) callback.onAdClicked(AdCallback.AdType.interstitialAd, PROVIDER, id.name(), 0, false);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        if (callback != null) callback.onAdLoading(AdCallback.AdType.interstitialAd, PROVIDER, id.name());
        interstitialAd.loadAd();
    }

    public boolean isInterstitialLoaded(FacebookInterstitialId id) {
        InterstitialAd interstitialAd = interstitials.get(id);
        // False for an id that was never loaded, that was cleared by destroyInterstitials, or
        // whose ad has not loaded yet.
        return interstitialAd != null && interstitialAd.isAdLoaded();
    }

    /**
     * Shows the interstitial of that placement if it is loaded; message is reported as the label.
     */
    public void showInterstitial(FacebookInterstitialId id, String message) {
        if (!isInterstitialLoaded(id)) return;
        interstitials.get(id).show();
        // Reported right after show is called, with the caller's message as label.
        if (callback != null) callback.onAdShown(AdCallback.AdType.interstitialAd, PROVIDER, message);
    }

    public void destroyInterstitials() {
        for (InterstitialAd interstitialAd : interstitials.values()) {
            interstitialAd.destroy();
        }
        // Cleared after destroying, so isInterstitialLoaded stays false until the next load.
        interstitials.clear();
    }

    /**
     * Called when a screen shows a native ad: a loaded ad is reported as shown, one that is not
     * loaded yet is loaded so it is ready next time.
     */
    public void handleNativeAd(NativeAd nativeAd, Context context) {
        // A null ad is ignored. A loaded ad is reported as shown with the placementId field as
        // label. An unloaded one is only loaded again, and nothing is reported.
        if (nativeAd == null) return;
        if (nativeAd.isAdLoaded()) {
            if (callback != null) callback.onAdShown(AdCallback.AdType.nativeAd, PROVIDER, placementId);
        } else {
            nativeAd.loadAd();
        }
    }

    /**
     * Sizes the ad media of an inflated ad view to the ratio of resize, using the width of the
     * view (or of the screen before layout).
     */
    public void renderNativeAd(View adView, NativeAd nativeAd, Resize resize) {
        if (adView == null || nativeAd == null) return;
        View media = adView.findViewById(R.id.native_ad_media);
        if (media == null || media.getLayoutParams() == null) return;
        // Before layout the width is 0, so the screen width is used. For example, 1080 px gives
        // 1080 × (1/1.91) ≈ 565 px of media height after truncation.
        int width = adView.getWidth() > 0 ? adView.getWidth() : adView.getResources().getDisplayMetrics().widthPixels;
        media.getLayoutParams().height = (int) (width * resize.ratio);
        media.requestLayout();
    }
}
