/*
 * Central singleton that builds the app's ad sources and decides which one shows an interstitial.
 * init must run first with an Activity: it creates the Facebook source, the controller source and
 * the provider, plus two slot-table interstitial managers, one for theme downloads and one limited
 * to a single show for the try-keyboard button. showInterstitial picks a ready source in a fixed
 * priority and, for some sources, stores an action that runs when the close callback arrives. As
 * the AdCallback handed to the sources, it logs each lifecycle event to analytics, forwards it to
 * an optional downstream callback and counts interstitial displays.
 */
package com.privolor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;

import java.util.HashMap;
import java.util.Map;

public class AdManager implements AdCallback {

	/**
	 * Static so that other screens can reach the try-keyboard manager directly; it stays null
	 * until init runs.
	 */
	public static InterstitialManager tryKeyboardManager;
	/**
	 * Six rows in priority order, each holding a network name, an ad unit id and a status;
	 * InterstitialManager treats a row as ready only when its status equals "ok".
	 */
	private String[][] interstitialSlots = new String[6][3];
	private String[][] tryKeyboardSlots = new String[6][3];
	private InterstitialManager interstitialManager;
	private FacebookAds facebookAds;
	private AdController flyMobAds;
	private String placementId;
	public AdProvider adProvider;

	AdCallback callback;
	/**
	 * Incremented in onAdDisplayed, and only for the interstitial ad type.
	 */
	public int interstitialShows;
	private boolean adFree;
	private InterstitialAdStub secondaryAds;
	private RewardedAdStub tertiaryAds;
	private static AdManager instance;
	private Map<String, InterstitialManager> moreAds = new HashMap<>();
	/**
	 * Action to run after the next ad close. It is set only on the provider and controller paths
	 * of showInterstitial, and it is cleared after it runs once.
	 */
	private Runnable pendingAction;

	private AdManager(){
	}
	/**
	 * Creates the instance lazily on the first call; every later call returns that same object.
	 */
	public static AdManager getInstance(){
		if(instance == null) {
			instance = new AdManager();

		}
		return instance;
	}

	public void init(Activity activity) {
		facebookAds = new FacebookAds(placementId, this);
		facebookAds.loadNativeBanners(activity);
		flyMobAds = new AdController(this);

		adProvider = new NoOpAdController(activity);

		// primary interstitial ad
		interstitialSlots[0][0] = "admob";
		interstitialSlots[0][1] = activity.getString(R.string.ads_interstitial_admob_15);
		interstitialSlots[0][2] = "";
		interstitialSlots[1][0] = "admob";
		interstitialSlots[1][1] = activity.getString(R.string.ads_interstitial_admob_10);
		interstitialSlots[1][2] = "";
		interstitialSlots[2][0] = "admob";
		interstitialSlots[2][1] = activity.getString(R.string.ads_interstitial_admob_7_5);
		interstitialSlots[2][2] = "";
		interstitialSlots[3][0] = "fb";
		interstitialSlots[3][1] = "";
		interstitialSlots[3][2] = "";
		interstitialSlots[4][0] = "fb";
		interstitialSlots[4][1] = "";
		interstitialSlots[4][2] = "";
		interstitialSlots[5][0] = "admob";
		interstitialSlots[5][1] = activity.getString(R.string.ads_interstitial_admob);
		interstitialSlots[5][2] = "";
		// Rows 3 and 4 carry no unit id, and every row starts with an empty status, so hasLoadedAd
		// stays false until a status is set to "ok".
		interstitialManager = new InterstitialManager(activity, interstitialSlots);
		interstitialManager.setPlacement("Download_Theme_Button");

		// try keyboard interstitial ad
		tryKeyboardSlots[0][0] = "admob";
		tryKeyboardSlots[0][1] = activity.getString(R.string.ads_interstitial_admob_15_try_keyboard);
		tryKeyboardSlots[0][2] = "";
		// admob interstitial
		tryKeyboardSlots[1][0] = "admob";
		tryKeyboardSlots[1][1] = activity.getString(R.string.ads_interstitial_admob_10_try_keyboard);
		tryKeyboardSlots[1][2] = "";
		// admob interstitial
		tryKeyboardSlots[2][0] = "admob";
		tryKeyboardSlots[2][1] = activity.getString(R.string.ads_interstitial_admob_7_5_try_keyboard);
		tryKeyboardSlots[2][2] = "";
		// fb interstitial
		tryKeyboardSlots[3][0] = "fb";
		tryKeyboardSlots[3][1] = "";
		tryKeyboardSlots[3][2] = "";
		// fb interstitial
		tryKeyboardSlots[4][0] = "fb";
		tryKeyboardSlots[4][1] = "";
		tryKeyboardSlots[4][2] = "";
		// admob interstitial
		tryKeyboardSlots[5][0] = "admob";
		// Unlike the primary table, the last try-keyboard row has an empty unit id.
		tryKeyboardSlots[5][1] = "";
		tryKeyboardSlots[5][2] = "";
		tryKeyboardManager = new InterstitialManager(activity, tryKeyboardSlots);
		// Allows one show only: after it, hasLoadedAd and hasLoadedFacebookAd on this manager
		// return false.
		tryKeyboardManager.setMaxShows(1);
		tryKeyboardManager.setPlacement("Try_Keyboard_Button");
	}

	public FacebookAds getFacebookAds() {
		return facebookAds;
	}

	/**
	 * Reads the persisted flag written by setAdFree, which is false when it was never set. It is
	 * independent of the adFree field that isAdFreeFlag returns.
	 */
	public static boolean isAdFreeEnabled(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("ad_free", false);
	}

	public boolean isAdFreeFlag() {
		return this.adFree;
	}

	/**
	 * Returns true as soon as any source reports a loaded ad, checking them in this order; the
	 * primary manager is checked last and counts as not ready once its show limit is reached. init
	 * must have run first, because isFacebookReady calls facebookAds directly.
	 */
	public boolean isInterstitialReady(Context context, FacebookInterstitialId id) {
		return isFacebookReady(id)
				|| hasTertiaryAd()
				|| hasSecondaryAd()
				|| isFlyMobLoaded()
				|| isProviderReady(context)
				|| (interstitialManager != null && interstitialManager.hasLoadedAd());
	}

	public boolean hasInterstitialLoaded() {
		return (interstitialManager != null && interstitialManager.hasLoadedAd());
	}

	/**
	 * Shows the first ready slot of the primary manager and reports whether it tried. False means
	 * nothing was ready or the show limit was reached. No after-dismiss action is stored on this
	 * path.
	 */
	public boolean showLoadedInterstitial() {
		if (!hasInterstitialLoaded()) {
			return false;
		}
		interstitialManager.listener = new InterstitialManager.Listener() {};
		interstitialManager.showLoadedAd();
		return true;
	}

	public boolean hasTertiaryAd() {
		return tertiaryAds != null && tertiaryAds.isLoaded();
	}

	public boolean hasSecondaryAd() {
		return secondaryAds != null && secondaryAds.isLoaded();
	}

	public boolean isFlyMobLoaded() {
		return flyMobAds != null && flyMobAds.isInterstitialLoaded();
	}

	public boolean isProviderReady(Context context) {
		return adProvider != null && adProvider.isAvailable(context);
	}

	/**
	 * Also true when the primary manager has a ready "fb" slot, even if the Facebook source itself
	 * has nothing loaded for this id.
	 */
	public boolean isFacebookReady(FacebookInterstitialId id) {
		return facebookAds.isInterstitialLoaded(id) ||
				(interstitialManager != null && interstitialManager.hasLoadedFacebookAd());
	}

	public static class AdFreeChanged {

	}

	public void destroy() {
		if (facebookAds != null) {
			facebookAds.destroyInterstitials();
		}
		if (secondaryAds != null) {
			secondaryAds.show();
		}
		if (tertiaryAds != null) {
			tertiaryAds.show();
		}
		if (adProvider != null) {
			adProvider.onDestroy();
		}
	}

	/**
	 * Saves the choice asynchronously with apply, then posts an AdFreeChanged event on the bus.
	 * The event carries no value, so receivers read the new state through isAdFreeEnabled.
	 */
	public static void setAdFree(Context context, boolean choice) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("ad_free", choice).apply();
		BusUtils.getBus().post(new AdFreeChanged());
	}

	/**
	 * Priority order: the provider, but only when isProviderTurn is true and it is available; then
	 * the primary manager; then Facebook; then the controller. When no source is ready, the
	 * attempt is only reported to the crash reporter. afterDismiss is stored only on the provider
	 * and controller paths and runs from onAdClosed. For example, with isProviderTurn false and
	 * both Facebook and the controller loaded, Facebook is shown and afterDismiss is not stored.
	 */
	public void showInterstitial(boolean isProviderTurn, final Context context, FacebookInterstitialId facebookInterstitialId, String placementId, String message, final Runnable afterDismiss) {
		this.placementId = placementId;
		boolean isFacebookLoaded = facebookAds != null && facebookAds.isInterstitialLoaded(facebookInterstitialId);
		boolean isFlymobLoaded = flyMobAds != null && flyMobAds.isInterstitialLoaded();
		if (isProviderTurn && isProviderReady(context)) {
			adProvider.show(context, null);
			// Stored after the show call; it runs on the next onAdClosed.
			pendingAction = afterDismiss;
		}
		else if (interstitialManager != null && interstitialManager.hasLoadedAd()) {
			interstitialManager.listener = new InterstitialManager.Listener(){
			};
			interstitialManager.showLoadedAd();
		}
		else if (isFacebookLoaded) {
			facebookAds.showInterstitial(facebookInterstitialId, message);
		}
		else if (isFlymobLoaded) {
			flyMobAds.show(facebookInterstitialId, message);
			pendingAction = afterDismiss;
		}
		else {
			CrashReporter.logException(new RuntimeException(" trying to show interstitial but no ads are loaded"));
		}
	}

	@Override
	public void onAdLoading(AdType type, String provider, String id) {
		Bundle b = new Bundle();
		// Every type other than interstitialAd is labelled "nativead" in the analytics bundle.
		b.putString("AD_Type", type.equals(AdType.interstitialAd) ? "interstitial" : "nativead");
		b.putString("provider", provider);
		b.putString("label",id);
		AnalyticsEvent.logWithParams("Ad_Request",b);
		CrashReporter.log("AdManagerAds","onAdRequest for " + provider);
		if (callback != null) callback.onAdLoading(type, provider, id);

	}
	@Override
	public void onAdLoaded(AdType type,String provider,String id) {
		Bundle b = new Bundle();
		b.putString("AD_Type", type.equals(AdType.interstitialAd) ? "interstitial" : "nativead");
		b.putString("provider", provider);
		b.putString("label",id);
		AnalyticsEvent.logWithParams("Ad_Load",b);
		CrashReporter.log("AdManagerAds","onAdLoaded for " + provider);
		if (callback != null) callback.onAdLoaded(type, provider, id);
	}
	@Override
	public void onAdClosed(AdType type, String id, String label) {
		Bundle b = new Bundle();
		b.putString("AD_Type", type.equals(AdType.interstitialAd) ? "interstitial" : "nativead");
		b.putString("provider", id);
		b.putString("label",label);
		AnalyticsEvent.logWithParams("Ad_Close", b);
		if (callback != null) callback.onAdClosed(type, id, label);
		// The pending action runs after the downstream callback and is then cleared, so one close
		// runs it at most once. A close reported by any source triggers it, not only by the source
		// that was shown.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	@Override
	public void onAdClicked(AdType type,String id,String label,int order, boolean firstFab) {
		Bundle b = new Bundle();
		b.putString("AD_Type", type.equals(AdType.interstitialAd) ? "interstitial" : "nativead");
		b.putString("provider", id);
		b.putString("label", label);
		// order is zero-based, so an order of 0 is logged as view_number "1".
		b.putString("view_number", String.valueOf(order + 1));
		b.putString("first_click", String.valueOf(firstFab));
		AnalyticsEvent.logWithParams("Ad_Clicks", b);
		if (callback != null) callback.onAdClicked(type, id, label, order, firstFab);
	}
	@Override
	public void onAdShown(AdType type, String id, String label) {
		// Only forwards the event; unlike the other callbacks, nothing is logged to analytics
		// here.
		if (callback != null) callback.onAdShown(type, id, label);
	}

	/** called when any of the ad providers throw an error */
	@Override
	public void onAdFailed(AdType type, String provider, int errorCode, String errorMessage) {
		CrashReporter.log(Log.ERROR, "AdManagerAds", "onAdError for " + provider);
		if (callback != null) callback.onAdFailed(type, provider, errorCode, errorMessage);
	}

	@Override
	public void onAdDisplayed(AdType type, String id, String label) {
		Bundle b = new Bundle();
		b.putString("AD_Type", type.equals(AdType.interstitialAd)?"interstitial":"nativead");
		b.putString("provider", id);
		b.putString("label",label);
		AnalyticsEvent.logWithParams("Ad_Shows",b);
		if (callback != null) callback.onAdDisplayed(type, id, label);
		// Only interstitial displays raise interstitialShows; native displays are logged but not
		// counted.
		switch (type) {
			case interstitialAd: interstitialShows++;break;
			default:
				break;
		}
	}

	public AdController getFlyMobAds() {
		return flyMobAds;
	}
}
