/*
 * Builds the categories tab's theme list. The base list class fetches from "getnew.php" with
 * "select=all". onDataSuccess sorts the result by the cached category order, stores the first four
 * themes as a notification batch and downloads their covers. It turns the remaining themes into
 * two-theme card rows or category carousels, with native banner ads between them, inside a
 * GenericAdapter. The view handler binds that adapter to the ListView and reapplies the scroll
 * position saved by doSave and handed back through onAvailableBundle, while Otto bus events
 * trigger updates on package changes and banner ad loads.
 */
package com.privolor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.ads.NativeAd;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.BannerAdEvent;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.FacebookBannerId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.data.AppAttrib;
import com.privolor.data.AppCategoryDecorator;
import com.privolor.data.ConfigManager;
import com.privolor.data.ConfigResponse;
import com.privolor.data.NotificationApp;
import com.privolor.feature.Config;
import com.privolor.helper.NetworkUtils;
import com.privolor.history.NewThemesHistory;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.StateSaveEvent;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.service.ImageDownloaderService;
import com.privolor.statistics.UserActions;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.CategoryCardAdapter;
import com.privolor.ui.cards.LandscapeBannerAdData;
import com.privolor.ui.cards.ThemeCardData;
import com.privolor.ui.cards.ThemeCategoryCarouselData;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentCategories extends NetworkAppList {
    private static final String TAG = "ThemeFragmentCatNew";

	/**
	 * Pending scroll position from onAvailableBundle; -1 means nothing pending. The view handler
	 * reapplies it only when both values are positive, then resets both to -1 so a later bind does
	 * not jump again.
	 */
	private int mTop = -1;
    private int mIndex = -1;

    /**
     * Starts as an empty adapter in onViewCreated and is replaced by the built rows on each
     * onDataSuccess; getAdapter returns whichever one is current.
     */
    GenericAdapter mAdapter;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mAdapter = new GenericAdapter(getActivity(), null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairs with the unregister in onDetach; any exception from the bus is swallowed so
        // attaching still completes.
        try {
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
    public void onResume() {
        super.onResume();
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
                // Only scroll-state changes post scrollList, so one gesture (touch scroll, fling,
                // idle) can post several actions; onScroll does nothing.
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
                // A saved index of 0 or a top of 0 fails this test and is not reapplied here.
                if (mTop > 0 && mIndex > 0) {
                    mAdapterView.setSelectionFromTop(mIndex, mTop);
                    mTop = -1;
                    mIndex = -1;
                }
            }

            @Override
            public void onDataError() {
                getAdapterView().setVisibility(View.GONE);
            }

            @Override
            public void onAdapterReady(NetworkAppList fragment) {
                // The adapter is set again because onDataSuccess replaces mAdapter with a new
                // instance; the list is made visible again after onDataError hid it.
                getAdapterView().setAdapter(mAdapter);
                getAdapterView().setVisibility(View.VISIBLE);
                if (mTop > 0 && mIndex > 0) {
                    mAdapterView.setSelectionFromTop(mIndex, mTop);
                    mTop = -1;
                    mIndex = -1;
                }
            }
        };
    }

    @Override
    protected boolean shouldPreloadImages() {
        return true;
    }

    @Subscribe
    public void on(ApkStatusListener.PackageRemovedEvent e) {
        // Removing a package drops installed themes and refreshes, while adding one requests fresh
        // data.
        removeInstalledThemesAndRefresh();
    }

    @Subscribe
    public void on(ApkStatusListener.PackageAddedEvent e) {
        requestUpdate();
    }

    private String getDisplayCategory(int index, String category, int repurcussion) {
        if (index >= 4 && index - repurcussion >= 2) {
            return category;
        }
        return null;
    }

    /**
     * The loop passes only even offsets, so this matches i = 2, 26, 50 and so on: one banner
     * before the second row and then one every twelve rows.
     */
    protected boolean canPlaceBannerAd(int index) {
        return 2 == index % 24;
    }

    @Subscribe
    public void onAdLoaded(BannerAdEvent event) {
        CrashReporter.log(TAG, "BannerAdEvent ");
        // Because && binds tighter than ||, this refreshes in two cases: a Loaded event carrying
        // the exact native ad held for Wave_Categories, or an event with no ad while banners are
        // disabled or that placement's holder is in the error state.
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
        // The separator depends on whether this is the first query parameter, giving "?select=all"
        // or "&select=all".
        String join = isFirst ? "?" : "&";
        return join + "select=all";
    }

    /**
     * Needs at least five apps; otherwise it returns a new NewThemesHistory and leaves storage
     * untouched. If the stored history has exactly four entries whose shortnames match apps 0 to 3
     * in order, it is returned unchanged. Any mismatch, or any other size, adds a new batch of
     * four and writes the history back.
     */
    protected NewThemesHistory doSaveNotificationApps(List<AppAttrib> apps) {

        if (apps.size() > 4) {
            boolean isNewNotification = false;
            NewThemesHistory history = NewThemesHistory.load(getContext());
            if (!history.isEmpty()) {
                if (history.getHistory().size() == 4) {
                    isNewNotification = true;
                    for (int i = 0; i < 4; i++) {
                        NotificationApp old = history.getHistory().get(i);
                        if (old.shortname.equals(apps.get(i).shortname)) {
                            continue;
                        } else {
                            isNewNotification = false;
                            break;
                        }
                    }
                }
            }

            if (isNewNotification) {
                return history;
            }
            // Each entry copies only the cover and shortname of one of the first four apps.
            NotificationApp[] newItem = new NotificationApp[4];
            for (int i = 0; i < 4; i++) {
                newItem[i] = new NotificationApp();
                newItem[i].cover = apps.get(i).cover;
                newItem[i].shortname = apps.get(i).shortname;
            }
            history.add(newItem);
            history.write(getContext());
            return history;
        }
        return new NewThemesHistory();
    }

    @Override
    protected void onDataSuccess(List<AppAttrib> catThemeList) {
        ConfigResponse config = ConfigManager.getCached(getContext());
        // A missing or empty categs array passes null, which leaves the sort order to
        // AppCategoryDecorator.
        List<String> categsOrder = (config.categs != null && config.categs.length > 0) ?
                Arrays.asList(config.categs) : null;

        final List<AppAttrib> apps = AppCategoryDecorator.sortByThemeCategory(catThemeList, categsOrder);
        final List<GenericAdapter.Item2> items = new ArrayList<>();

        try {
            // Covers 0 to 3 of the returned history are queued for download; any exception here is
            // logged and list building continues.
            NewThemesHistory imageHistory = doSaveNotificationApps(apps);
            if (!imageHistory.isEmpty()) {
                ImageDownloaderService.downloadImages(getContext(), false,
                        imageHistory.getHistory().get(0).cover,
                        imageHistory.getHistory().get(1).cover,
                        imageHistory.getHistory().get(2).cover,
                        imageHistory.getHistory().get(3).cover);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // The ad provider is set up before the loop asks getAdProvider for banners.
        initAds(FacebookBannerId.Wave_Categories);

        List<AppAttrib> copy = new ArrayList<>();
        // Skips the four apps used for the notification batch. With fewer than four apps, none are
        // left.
        copy.addAll(apps.subList(Math.min(4, apps.size()), apps.size()));


        // Each pass handles the pair at i and i + 1. On the last pass of an odd-length list t is
        // false, and the card's second slot is null. Positions start as 1-based offsets, so i = 4
        // gives 5 and 6.
        for (int i = 0, idx = 0; i < copy.size(); i += 2) {
            boolean t = (i + 1 < copy.size());
            copy.get(i).position = (i + 1);
            if (t) {
                copy.get(i + 1).position = (i + 2);
            }
            if (canPlaceBannerAd(i) && getAdProvider().hasNext()) {
                NativeAd fbNativeAd = getAdProvider().getNext();
                LandscapeBannerAdData bannerData = new LandscapeBannerAdData(fbNativeAd);
                items.add(bannerData);
            }
            // Only the first app's categoryTop decides whether the row becomes a carousel.
            String category = copy.get(i).categoryTop;
            // Application context captured by the click listeners. When it is null, clicks log an
            // exception instead of opening the detail screen.
            Context ctx = getContext() != null ? getContext().getApplicationContext() : null;
            ThemeCardData.CategoryClickListener categoryClickListener = new ThemeCardData.CategoryClickListener() {
                @Override
                public void onClickCategory(String category) {
                    ThemeActions.openCategoryThemes(category);
                }
            };
            // the category header on a card row does nothing when clicked
            ThemeCardData.CategoryClickListener headerClickListener = new ThemeCardData.CategoryClickListener() {
                @Override
                public void onClickCategory(String category) {
                }
            };

            if (Config.THEME_ROW_CAROUSEL.isEnabled() &&
                        category != null) {

                ThemeCategoryCarouselData carouselData = new ThemeCategoryCarouselData();
                final Context finalCtx = ctx;
                // The carousel loads the category's NEW themes itself; the pair's own apps are not
                // passed in and keep their i + 1 and i + 2 positions.
                carouselData.loadCategory(ctx, category, null, ReadTopNewJson.Source.NEW,
                        new ThemeCardData.CoverClickListener() {
                            @Override
                            public void onClickCover(final ThemeCardData appDetails, int i) {
                                String message = "onClickCover " + appDetails.getShortName() + " position " + i;
                                Bundle b = new Bundle();
                                b.putString("place", "THEME_SCREENS_CATEGORIES");
                                b.putString("theme", appDetails.getShortName());
                                AnalyticsEvent.logWithParams("COVER_CLICKS", b);

                                if (!NetworkUtils.isNetworkConnected(getContext())) {
                                    checkNetwork();
                                    return;
                                }
                                if (finalCtx != null) {
                                    ThemeActions.openThemeDetailScreen(finalCtx, appDetails.getShortName(),
                                            BaseDetailFragment.DetailSource.CATEG_NEW, i, category, appDetails.hasPairedLiveWallpaper());
                                } else {
                                    CrashReporter.logException(new RuntimeException("null app context when clicking on wholeThemeReset ?"));
                                }
                            }
                        },
                        categoryClickListener);
                items.add(carouselData);
            } else {
                boolean hasCategory = false;
                // Only the row at i = 0 can get the no-op header listener, and only while the
                // header flag is enabled.
                if (Config.THEME_ROW_NEW_CATEGORY_HEADER.isEnabled() &&
                        i == 0) {
                    hasCategory = true;
                }

                // Card rows renumber with a running counter that skips carousel rows. If the pair
                // at i = 0 became a carousel, the pair at i = 2 gets positions 1 and 2 instead of
                // 3 and 4.
                copy.get(i).position = ++idx;
                if (t) {
                    copy.get(i + 1).position = ++idx;
                }
                CategoryCardAdapter c = new CategoryCardAdapter();
                final Context finalCtx = ctx;
                c.setup(ctx,
                        new ThemeCardData.CoverClickListener() {
                            @Override
                            public void onClickCover(final ThemeCardData appDetails, int i) {
                                Bundle b = new Bundle();
                                b.putString("place", "THEME_SCREENS_NEW");
                                b.putString("theme", appDetails.getShortName());
                                AnalyticsEvent.logWithParams("COVER_CLICKS", b);

                                if (!NetworkUtils.isNetworkConnected(getContext())) {
                                    checkNetwork();
                                    return;
                                }
                                if (finalCtx != null) {
                                    ThemeActions.openThemeDetailScreen(finalCtx, appDetails.getShortName(),
                                            BaseDetailFragment.DetailSource.NEW, i, BaseDetailFragment.DetailSource.NEW.name().toLowerCase(), appDetails.hasPairedLiveWallpaper());
                                } else {
                                    CrashReporter.logException(new RuntimeException("null app context when clicking on wholeThemeReset ?"));
                                }
                            }
                        },
                        hasCategory ? headerClickListener : null,
                        new AppAttrib[]{copy.get(i), (t ? copy.get(i + 1) : null)});


                c.setCategory(null);
                items.add(c);
            }


        }

        // Assigned before super.onDataSuccess runs, so any getAdapter call made from there returns
        // the new rows.
        mAdapter = new GenericAdapter(getContext(), items);
        super.onDataSuccess(copy);
    }

    @Override
    public NetworkAppList.AdapterInterface getAdapter() {
        return mAdapter;
    }

    @Override
    public String getApiMethod() {
        return "getnew.php";
    }

    @Override
    protected void onAvailableBundle(Bundle bundle) {
        try {
            // The values are stored before the selection is applied. If applying it throws, the
            // exception is logged and the view handler can still use mTop and mIndex on its next
            // bind.
            mTop = bundle.getInt("top");
            mIndex = bundle.getInt("index");
            ((ListView) getAdapterView()).setSelectionFromTop(mIndex, mTop);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_themes_category;
    }

    @Override
    public ReadTopNewJson.Source getTabIndex() {
        return ReadTopNewJson.Source.NEW;
    }

    @Override
    protected String getViewTag() {
        return "TabCategories";
    }

    @Subscribe
    public void doSave(StateSaveEvent event) {
        // Saves the first visible item and its pixel offset below the list's top padding; for
        // example, a child top of 40 with padding 16 stores 24, and an empty list stores 0. The
        // save is keyed by this class, and the keys match what onAvailableBundle reads.
        Bundle out = new Bundle();
        ListView view = (ListView) getAdapterView();
        int index = view.getFirstVisiblePosition();
        View v = view.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - view.getPaddingTop());
        out.putInt("top", top);
        out.putInt("index", index);
        event.stateStore.save(getClass(), out);
    }
}
