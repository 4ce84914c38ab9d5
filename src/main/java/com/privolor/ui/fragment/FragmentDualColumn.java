/*
 * Base class for theme lists built from local data instead of a network call: getApiMethod returns
 * null and onDataSuccess accepts only a null list. onDataSuccess pulls rows from the subclass's
 * getLocalData, pairs them into two-theme cards with native banner ads between them, and wraps the
 * cards in a GenericAdapter that the view handler binds to the ListView. Subclasses supply
 * getLocalData and getSourceSection, and may override getSourceDetail and getNativePlacements. The
 * instance listens on the Otto bus between attach and detach and posts a BackButtonEvent on every
 * resume.
 */
package com.privolor.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.ads.NativeAd;
import com.privolor.ad.AdManager;
import com.privolor.ad.BannerAdEvent;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.FacebookBannerId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.AppAttrib;
import com.privolor.feature.Config;
import com.privolor.helper.NetworkUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.BackButtonEvent;
import com.privolor.statistics.UserActions;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.CategoryCardAdapter;
import com.privolor.ui.cards.LandscapeBannerAdData;
import com.privolor.ui.cards.ThemeCardData;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentDualColumn extends NetworkAppList {
    private static final boolean AD_ENABLED = true;
    private static final String TAG = "ThemeFragmentCatNew";

    /**
     * onDataSuccess writes each AppAttrib's position in place on the returned list.
     */
    protected abstract List<AppAttrib> getLocalData();

    GenericAdapter mAdapter;

    @Override
    protected void onAvailableBundle(Bundle bundle) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new GenericAdapter(getActivity(), null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Pairs with the unregister in onDetach; any exception from the bus is swallowed.
            BusUtils.getBus().register(this);
        } catch (Exception ignore) {}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception ignore) {}
    }

    @Override
    protected void initViewHandler() {
        mViewHandler = new NetworkAppList.ViewHandler<ListView>() {
            ListView mAdapterView;

            @Override
            public ListView getAdapterView() {
                return mAdapterView;
            }

            @Override
            public void onCreateView(View view) {
                mAdapterView = (ListView) view.findViewById(R.id.listView);
                mAdapterView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.scrollList));
                    }

                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }

            @Override
            public void onViewCreated(NetworkAppList fragment) {
                getAdapterView().setAdapter(mAdapter);
            }

            @Override
            public void onDataError() {
                getAdapterView().setVisibility(View.GONE);
            }

            @Override
            public void onAdapterReady(NetworkAppList fragment) {
                getAdapterView().setAdapter(mAdapter);
                getAdapterView().setVisibility(View.VISIBLE);
            }
        };
    }

    private String getDisplayCategory(int index, String category, int repurcussion) {
        if (index >= 4 && index - repurcussion >= 2) {
            return category;
        }
        return null;
    }

    /**
     * Offsets here are always even, so this matches 2, 26, 50 and so on: a banner before the
     * second card, then one every twelve cards.
     */
    private boolean canPlaceBannerAd(int index) {
        return 2 == index % 24;
    }

    @Subscribe
    public void onAdLoaded(BannerAdEvent event) {
        CrashReporter.log(TAG, "BannerAdEvent ");
        // && binds tighter than ||: this refreshes for a Loaded event carrying the Wave_Categories
        // ad, or for an ad-less event while banners are disabled or that holder is in the error
        // state.
        if (event != null &&
                event.type == BannerAdEvent.Type.Loaded &&
                event.nativeAd == AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.Wave_Categories)
                || (event != null && event.nativeAd == null &&
                (!Config.ADS_FACEBOOK_BANNER.isEnabled() ||
                        AdManager.getInstance().getFacebookAds().getBannerHolder(FacebookBannerId.Wave_Categories).state == FacebookAds.NativeAdHolder.State.error))) {
            refresh();
        }
    }

    @Override
    protected String getExtraParams(boolean isFirst) {
        return "";
    }

    @Override
    protected void onDataSuccess(List<AppAttrib> catThemeList) {
        // Any non-null list throws; rows come only from getLocalData.
        if (catThemeList != null) {
            throw new RuntimeException("should not receive data here");
        }
        final List<AppAttrib> apps = getLocalData();
        final List<GenericAdapter.Item2> items = new ArrayList<>();

        initAds(getNativePlacements());

        // Five apps give cards (1,2), (3,4) and (5,null), with a banner before the second card if
        // the provider has one.
        for (int i = 0; i < apps.size(); i += 2) {
            boolean t = (i + 1 < apps.size());
            apps.get(i).position = (i + 1);
            if (t) {
                apps.get(i + 1).position = (i + 2);
            }
            // Unlike the categories tab, this checks for a null provider and silently skips the
            // banner.
            if (AD_ENABLED && canPlaceBannerAd(i) && getAdProvider() != null && getAdProvider().hasNext()) {
                NativeAd fbNativeAd = getAdProvider().getNext();
                LandscapeBannerAdData bannerData = new LandscapeBannerAdData(fbNativeAd);
                items.add(bannerData);
            }

            CategoryCardAdapter c = new CategoryCardAdapter();
            c.setup(getContext(),
                    new ThemeCardData.CoverClickListener() {
                        @Override
                        public void onClickCover(final ThemeCardData appDetails, int i) {
                            Bundle b = new Bundle();
                            b.putString("place", "THEME_SCREENS_CATEGORY");
                            b.putString("theme", appDetails.getShortName());
                            AnalyticsEvent.logWithParams("COVER_CLICKS", b);

                            if (!NetworkUtils.isNetworkConnected(getContext())) {
                                checkNetwork();
                                return;
                            }
                            // Detail source and detail text come from the subclass, so a subclass
                            // that doesn't override getSourceSection throws on the first cover
                            // click.
                            ThemeActions.openThemeDetailScreen(getActivity(), appDetails.getShortName(),
                                    getSourceSection(), i, getSourceDetail(),appDetails.hasPairedLiveWallpaper());
                        }
                    },
                    null,
                    new AppAttrib[]{apps.get(i), (t ? apps.get(i + 1) : null)});
            items.add(c);
        }

        // Assigned before super.onDataSuccess, so any getAdapter call made from there sees the new
        // cards.
        mAdapter = new GenericAdapter(getContext(), items);
        super.onDataSuccess(apps);
    }

    protected FacebookBannerId[] getNativePlacements() {
        return new FacebookBannerId[] {FacebookBannerId.Wave_Categories};
    }

    /**
     * Throws a RuntimeException unless a subclass overrides it; cover clicks call it.
     */
    protected BaseDetailFragment.DetailSource getSourceSection() {
        throw new RuntimeException("not imps here, mai sus pls");
    }

    protected String getSourceDetail() {
        return "";
    }

    @Override
    public NetworkAppList.AdapterInterface getAdapter() {
        return mAdapter;
    }

    @Override
    public String getApiMethod() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted with true on every resume, not only the first.
        BusUtils.getBus().post(new BackButtonEvent(true));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_themes_category;
    }

}
