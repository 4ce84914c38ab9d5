/*
 * Abstract base for theme tabs shown in a single-column ListView. onDataSuccess turns the fetched
 * AppAttrib list into adapter items: it initialises ads with the subclass's banner ids, lets the
 * subclass add extra data, numbers themes from 1 and interleaves landscape banners where
 * canPlaceBannerAd allows and the ad provider has one. It then builds a new GenericAdapter before
 * handing off to the base class. The view handler attaches that adapter to the list and shows or
 * hides it, and cover clicks log analytics and open either the store or the theme detail screen.
 */
package com.privolor.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.ads.NativeAd;
import com.privolor.ad.FacebookBannerId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.AppConfig;
import com.privolor.data.AppAttrib;
import com.privolor.helper.NetworkUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.statistics.UserActions;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.LandscapeBannerAdData;
import com.privolor.ui.cards.ThemeCardData;
import com.privolor.utils.BusUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentSingleColumn extends NetworkAppList {

    private static final String TAG = "ThemeFragmentSingleCG";
    private static final boolean AD_ENABLED = true;

    protected List<GenericAdapter.Item2> adapterData = new ArrayList<>();
    GenericAdapter mAdapter;

    /**
     * Hook run before each theme; returning true skips the theme at that index entirely, so it
     * gets neither a position nor a card. The default adds nothing.
     */
    protected boolean tryInsertData(List<GenericAdapter.Item2> arr) {
        return false;
    }

    /**
     * Because && binds tighter than ||, this is true when ads are enabled and insertPos is one
     * past a multiple of 24 (1, 25, 49 and so on), or when insertPos is 2 with badgesCount 1, or
     * when insertPos is 1 with badgesCount 0. onDataSuccess passes the list size as badgesCount.
     */
    private boolean canPlaceBannerAd(int insertPos, int badgesCount) {
        return adEnabled() && 1 == insertPos % 24
                || 2 == insertPos && badgesCount == 1
                || 1 == insertPos && badgesCount == 0;
    }

    @Override
    public NetworkAppList.AdapterInterface getAdapter() {
        return mAdapter;
    }

    /**
     * Subclasses that open detail screens must override this; the base version throws, so a
     * non-badge cover click reaching it fails.
     */
    protected BaseDetailFragment.DetailSource getSourceSection() {
        throw new RuntimeException("not imps here, mai sus pls");
    }

    protected ThemeCardData.CoverClickListener getThemeClickListener() {
        return new ThemeCardData.CoverClickListener() {
            @Override
            public void onClickCover(ThemeCardData card, int position) {
                // Without a network connection, checkNetwork() runs and nothing is logged or
                // opened.
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    checkNetwork();
                    return;
                }

                // Badge cards are the theme of the day: they log a banner click and a COVER_CLICKS
                // event, then open the theme in the store with source TOP instead of the detail
                // screen.
                if (card.isBadgeVisible()) {

                    Bundle eventParams = new Bundle();
                    eventParams.putString("label", AppConfig.Placements.ThemePlacements.themeOfTheDay);
                    eventParams.putString("shortname", card.getShortName());
                    eventParams.putString("action", "click");
                    eventParams.putString("place", "top");
                    AnalyticsEvent.logWithParams(AppConfig.Placements.banners, eventParams);

                    Bundle eventParams2 = new Bundle();
                    eventParams2.putString("place", "THEME_SCREENS_THEME_OF_DAY");
                    eventParams2.putString("theme", card.getShortName());
                    AnalyticsEvent.logWithParams("COVER_CLICKS", eventParams2);

                    ThemeActions.openKeyboardThemeInStore(getContext(), card.getShortName(), BaseDetailFragment.DetailSource.TOP);
                } else {
                    Bundle eventParams = new Bundle();
                    eventParams.putString("place", "THEME_SCREENS_TOP");
                    eventParams.putString("theme", card.getShortName());
                    AnalyticsEvent.logWithParams("COVER_CLICKS", eventParams);

                    // Passes the subclass's section, the tapped position, its detail label and
                    // whether the card has a paired live wallpaper.
                    ThemeActions.openThemeDetailScreen(getActivity(), card.getShortName(), getSourceSection(), position, getSourceDetail(), card.hasPairedLiveWallpaper());
                }
            }
        };
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_themes_category;
    }

    @Override
    protected void initViewHandler() {
        mViewHandler = new ViewHandler<ListView>() {

            ListView mAdapterView;

            @Override
            public ListView getAdapterView() {
                return mAdapterView;
            }

            @Override
            public void onCreateView(View view) {
                mAdapterView = view.findViewById(R.id.listView);
            }

            @Override
            public void onViewCreated(NetworkAppList fragment) {
                // The adapter may still be null or stale here; onAdapterReady sets it again once
                // onDataSuccess has built a new one.
                getAdapterView().setAdapter(mAdapter);

                getAdapterView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Every change of scroll state posts a scrollList user action on the bus.
                        BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.scrollList));
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

            }

            @Override
            public void onAdapterReady(NetworkAppList fragment) {
                getAdapterView().setAdapter(mAdapter);
                getAdapterView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onDataError() {
                // The list stays hidden until onAdapterReady makes it visible again.
                getAdapterView().setVisibility(View.GONE);
            }
        };
    }

    @Override
    protected void onDataSuccess(List<AppAttrib> arrayList) {
        List<GenericAdapter.Item2> arr = new ArrayList<>();

        // Ads are initialised with the subclass's banner ids on every data load, before the
        // provider is asked for banners in the loop below.
        initAds(getBannerIds());

        getExtraData(arrayList);

        for (int i = 0; i < arrayList.size(); ++i) {
            if (tryInsertData(arr)) {
                continue;
            }

            AppAttrib attrib = arrayList.get(i);
            // Positions are 1-based: the theme at index 0 gets position 1.
            attrib.position = i + 1;


            // A banner goes before the theme card at index i. For a 30-item list with ads enabled,
            // indices 1 and 25 qualify.
            if (canPlaceBannerAd(i, arrayList.size()) &&
                    getAdProvider() != null &&
                    getAdProvider().hasNext()) {
                arr.add(new LandscapeBannerAdData(getAdProvider().getNext()));
            }

            ThemeCardData theme = new ThemeCardData(getContext(), attrib, getThemeClickListener(), attrib.cover);
            theme.setSize(0, 0);
            arr.add(theme);
        }

        // A last banner may follow all the cards. With an empty list the call is
        // canPlaceBannerAd(1, 0), which is true, so a banner is added if the provider has one.
        // With 24 items the call uses position 25, which qualifies when ads are enabled.
        if (canPlaceBannerAd(arrayList.size() + 1, arrayList.size()) &&
                getAdProvider() != null &&
                getAdProvider().hasNext()) {
            arr.add(new LandscapeBannerAdData(getAdProvider().getNext()));
        }


        // The list and adapter are replaced before super.onDataSuccess so the base class sees the
        // new adapter through getAdapter().
        adapterData = arr;
        mAdapter = new GenericAdapter(getContext(), adapterData);

        super.onDataSuccess(arrayList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private String getDisplayCategory(int i, String category, int shift) {
        String displayCategory;
        if (i >= 4 && i - shift >= 2) {
            displayCategory = category;
        } else {
            displayCategory = null;
        }
        return displayCategory;
    }

    protected boolean getExtraData(List<AppAttrib> arrayList) {
        return false;
    }

    /**
     * Ids passed to initAds on every data load.
     */
    protected abstract FacebookBannerId[] getBannerIds();

    @Override
    public String getApiMethod() {
        // No endpoint is defined here; subclasses supply it.
        return null;
    }

    @Override
    protected String getExtraParams(boolean imp) {
        return "";
    }

    @Override
    protected void onAvailableBundle(Bundle bundle) {

    }

    /**
     * Label passed to the detail screen as the source detail; subclasses may override it.
     */
    protected String getSourceDetail() {
        return "new";
    }

    /**
     * Subclasses provide locally held themes.
     */
    protected abstract List<AppAttrib> getLocalData();
}
