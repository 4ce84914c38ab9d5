/*
 * Shows the newest themes as rows of two cards with banner ads placed among them. The rows are
 * built from the list held by ReadTopNewJson rather than from an API call of this fragment. Event
 * bus events for data refreshes, ad loads, ad-free changes and package installs or removals
 * rebuild or refresh the list through methods inherited from FragmentCategories.
 */
package com.privolor.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.ads.NativeAd;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.BannerAdEvent;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.FacebookBannerId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.AppAttrib;
import com.privolor.feature.Config;
import com.privolor.helper.NetworkUtils;
import com.privolor.logging.CrashReporter;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.CategoryCardAdapter;
import com.privolor.ui.cards.LandscapeBannerAdData;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class FragmentAllNew extends FragmentCategories {
	private static final String TAG = "ThemeFrgAllNewThemes";

    public static Fragment getInstance() {
        return new FragmentAllNew();
    }


	/**
	 * Rebuilds the list by calling onDataSuccess with null, the only argument it accepts.
	 */
	@Subscribe
	public void on(ReadTopNewJson.ThemeDataRefreshEvent e) {
		onDataSuccess(null);
	}
	
	@Override
	@Subscribe
    public void onAdLoaded(BannerAdEvent e) {
    	CrashReporter.log(TAG, "BannerAdEvent ");
    	// Refreshes when either of the two native ads has loaded, or on an event with no ad when
    	// banners are disabled or either ad holder is in its error state.
    	if (e != null && (e.type == BannerAdEvent.Type.Loaded && 
    			(e.ad == AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.Wave_New_Native) || 
    			e.ad == AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.Wave_New_Native_2))) || 
    			(e != null && e.ad == null && (!Config.ADS_FACEBOOK_BANNER.isEnabled() || 
    			AdManager.getInstance().getFacebookAds().getBannerHolder(FacebookBannerId.Wave_New_Native).state == FacebookAds.NativeAdHolder.State.error ||
    			AdManager.getInstance().getFacebookAds().getBannerHolder(FacebookBannerId.Wave_New_Native_2).state == FacebookAds.NativeAdHolder.State.error))) {
    		refresh();
    	}
    }

	@Override
	protected String getViewTag() {
		return "TabNew";
	}

	@Override
    protected void onDataSuccess(List<AppAttrib> list) {
        // Data comes only from ReadTopNewJson, so a non-null list is rejected.
        if (list != null)
            throw new RuntimeException("should not receive data here");

        List<AppAttrib> data = ReadTopNewJson.GetInstance().newTheme;
        if (data == null)
            return;

        List<GenericAdapter.Item2> items = new ArrayList<>();
        initAds(FacebookBannerId.Wave_New_Native, FacebookBannerId.Wave_New_Native_2);
        // Steps two themes per row. For five themes, the rows hold positions (1,2), (3,4) and (5,
        // none); positions are 1-based.
        for (int i = 0; i < data.size(); i = i + 2) {
            AppAttrib left = data.get(i);
            boolean oddRow = i + 1 < data.size();
            AppAttrib right = oddRow ? data.get(i + 1) : null;

            left.position = i + 1;
            if (oddRow)
                right.position = i + 2;

            // An ad row goes before a card row only where the inherited placement rule allows it
            // and the provider still has ads.
            if (canPlaceBannerAd(i) && getAdProvider() != null && getAdProvider().hasNext()) {
                LandscapeBannerAdData bannerAdData = new LandscapeBannerAdData(getAdProvider().getNext());
                items.add(bannerAdData);
            }

            CategoryCardAdapter cardAdapter = new CategoryCardAdapter();
            // A click logs the cover tap, then opens the detail screen, or runs the inherited
            // network check when there is no connection.
            cardAdapter.setup(getContext(), (theme, position) -> {
                Bundle params = new Bundle();
                params.putString("place", "THEME_SCREENS_NEW");
                params.putString("theme", theme.getShortName());
                AnalyticsEvent.logWithParams("COVER_CLICKS", params);

                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    checkNetwork();
                } else {
                    ThemeActions.openThemeDetailScreen(getActivity(), theme.getShortName(),
                            BaseDetailFragment.DetailSource.NEW, position,
                            BaseDetailFragment.DetailSource.NEW.name().toLowerCase(), theme.hasPairedLiveWallpaper());
                }
            }, null, left, oddRow ? right : null);
            items.add(cardAdapter);
        }

        mAdapter = new GenericAdapter(getContext(), items);
        endOnDataSuccess();
    }

    /**
     * Null because this tab reads shared data instead of calling an API.
     */
    @Override
    public String getApiMethod() {
        return null;
    }

    @Subscribe
    @Override
    public void on(ApkStatusListener.PackageAddedEvent e){
	    // An install asks the base class for an update.
	    requestUpdate();
    }

    @Subscribe
    @Override
    public void on(ApkStatusListener.PackageRemovedEvent e){
	    // A removal drops installed themes and refreshes the list.
	    removeInstalledThemesAndRefresh();
    }

    @Subscribe
    public void on(AdManager.AdFreeChanged event) {
        // Rebuilds the rows so ad placement follows the new ad-free setting.
        onDataSuccess(appAttribListResponse);
    }
}
