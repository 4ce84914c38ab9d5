/*
 * Builds the top-rated tab's list of theme cards from the "gettoprated.php" response and places a
 * native ad inside it. getExtraData can put a theme-of-the-day entry at the front of the response,
 * and onDataSuccess moves any deeplinked theme to the front, numbers items from 1, groups them
 * into rows of getNumberOfItemsPerRow() with banner placeholders before some rows, and builds a
 * new GenericAdapter. Each build pushes true into adapterReadyStream, which setupAd joins with the
 * first native ad from MainViewModel so that ad is placed in the first banner slot. Bus events for
 * package changes, ad-free changes and banner loads trigger a refetch, a rebuild or a redraw, and
 * the bus registration spans onAttach to onDetach.
 */
package com.privolor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.BannerAdEvent;
import com.privolor.ad.FacebookAds;
import com.privolor.ad.FacebookBannerId;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.AppConfig;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.data.NotificationApp;
import com.privolor.feature.Config;
import com.privolor.helper.NetworkUtils;
import com.privolor.history.ThemeOfDayHistory;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.TitleProvider;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.statistics.UserActivity;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.BannerCardAdapter;
import com.privolor.ui.cards.CategoryCardAdapter;
import com.privolor.ui.cards.ThemeCardData;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import com.squareup.otto.Subscribe;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentTop extends FragmentSingleColumn implements TitleProvider {
    private static final String TAG = "FragmentTop";
    private static final boolean AD_ENABLED = true;

    /**
     * Emits on every adapter rebuild; as a BehaviorSubject it replays its latest value to the ad
     * subscription, so the ad still appears when the data arrived before the ad did.
     */
    protected BehaviorSubject<Boolean> adapterReadyStream;
    /**
     * The first native ad taken from MainViewModel, kept so it can be placed again after each
     * adapter rebuild.
     */
    protected NativeAdHolder2 cachedNativeAdResult;

    protected MainViewModel mainViewModel;

    /**
     * Moves the first item whose shortname equals the stored deeplink shortname to index 0,
     * changing the given list in place; with no stored shortname or no match, the list comes back
     * unchanged.
     */
    private List<AppAttrib> changeFirstFromDeeplink(List<AppAttrib> responseData) {
        String shortnameDeeplink = AppPreferences.getDeeplinkShortname(getContext());
        if (StringUtils.isNotEmpty(shortnameDeeplink)) {
            AppAttrib toChange = null;

            //change first element from deeplink
            for (AppAttrib data : responseData) {
                if (shortnameDeeplink.equals(data.shortname)) {
                    toChange = data;
                    break;
                }
            }

            if (toChange != null) {
                responseData.remove(toChange);
                responseData.add(0, toChange);
            }
        }

        return responseData;
    }

    /**
     * Returns the current daily theme only when the feature flag is on and at least one day
     * (86,400,000 ms) has passed since install; otherwise it returns a new NotificationApp, which
     * getExtraData tests with isValid().
     */
    private NotificationApp getThemeOfDay() {
        if (Config.NOTIFICATION_DAILY_RECOMMENDED_APP_SHOWS_TOP.isEnabled() &&
                (System.currentTimeMillis() - UserActivity.getInstance(getContext()).getInstallDateMs() >= TimeUnit.DAYS.toMillis(1))){
            ThemeOfDayHistory themeOfDayHistory = ThemeOfDayHistory.load(getContext());
            NotificationApp themeOfDay = themeOfDayHistory.getCurrent(getContext(), true);

            return themeOfDay;
        } else {
            return new NotificationApp();
        }
    }

    /**
     * Receives the index of a row's first item, not a row count. Because && binds tighter than ||,
     * adEnabled() gates only the first clause: with 2 items per row, index 2 gives 2 % 24 == 2 and
     * index 26 gives 26 % 24 == 2, so a banner goes before the second row and before every twelfth
     * row after it.
     */
    protected boolean canPlaceBannerAd(int currentRowNumber, int allItemsCount) {

        return (adEnabled() && getNumberOfItemsPerRow() == (currentRowNumber % 24)) ||
            getNumberOfItemsPerRow() == currentRowNumber && allItemsCount == getNumberOfItemsPerRow()-1 ||
            getNumberOfItemsPerRow()-1 == (currentRowNumber) && allItemsCount == 0;
    }

    @Override
    protected BaseDetailFragment.DetailSource getSourceSection() {
        return BaseDetailFragment.DetailSource.TOP;
    }

    @Override
    public String getApiMethod() {
        return "gettoprated.php";
    }

    @Override
    protected String getViewTag() {
        return "TabTop";
    }

    @Override
    public ReadTopNewJson.Source getTabIndex() {
        return ReadTopNewJson.Source.TOP;
    }

    @Override
    protected String getSourceDetail() {
        return "top";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusUtils.getBus().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this tab shares the view model, and with it the native ad
        // stream, with the activity.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        // Must exist before setupAd runs, since concatWith captures the subject reference at the
        // moment it is called.
        adapterReadyStream = BehaviorSubject.create();
        setupAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        createCustomButton.setVisibility(View.GONE);
        createCustomButton.setOnClickListener(v -> showCustomWallpaperScreen());
        return view;
    }

    private void showCustomWallpaperScreen() {
        // Logs the click under this tab's name, then asks the main page over the bus to switch to
        // the custom tab.
        sendFBEventCustomThemeClicked(tabName());
        BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_CUSTOM));
    }

    @Override
    protected void onDataSuccess(List<AppAttrib> themeOfTheDay) {
        List<GenericAdapter.Item2> apapters = new ArrayList<>();
        FacebookBannerId[] bannerIds = getBannerIds();
        initAds(bannerIds);

        themeOfTheDay = changeFirstFromDeeplink(themeOfTheDay);

        int numberOfItemsPerRow = getNumberOfItemsPerRow();
        // Each pass builds one row: with 2 per row and 5 items, i takes 0, 2 and 4, and the last
        // row holds only the fifth item with its second slot null.
        for (int i=0; i < themeOfTheDay.size(); i+=numberOfItemsPerRow) {
            if (i == 0) {
                // onSetUpFirstItem sees the head of the list once; an empty list builds no rows
                // and never calls it.
                onSetUpFirstItem(themeOfTheDay.get(0));
            }
            boolean hasItem2 = i+1 < themeOfTheDay.size();
            boolean hasItem3 = numberOfItemsPerRow == 3 && i+2 < themeOfTheDay.size();

            // Positions are 1-based across the whole list, so the row at i = 2 numbers its items 3
            // and 4.
            themeOfTheDay.get(i).position = i+1;
            if (hasItem2) {
                themeOfTheDay.get(i + 1).position = i + 2;
            }
            if (hasItem3) {
                themeOfTheDay.get(i + 2).position = i + 3;
            }

            // The placeholder is added before the row's card, so it shows above that row; it holds
            // an empty View until displayAdmobNative sets the ad view.
            if (canPlaceBannerAd(i, themeOfTheDay.size())) {
                BannerCardAdapter cardAdapter = new BannerCardAdapter(new View(getContext()));
                apapters.add(cardAdapter);
            }

            CategoryCardAdapter cardAdapter = new CategoryCardAdapter();
            ThemeCardData.CoverClickListener coverClickListener = new ThemeCardData.CoverClickListener() {
                @Override
                public void onClickCover(ThemeCardData card, int position) {
                    Bundle bundle = new Bundle();
                    bundle.putString("place", "THEME_SCREENS_TOP");
                    bundle.putString("theme", card.getShortName());
                    AnalyticsEvent.logWithParams("COVER_CLICKS", bundle);
                    // The click is logged either way, but while offline only checkNetwork runs and
                    // no detail screen opens.
                    if (!NetworkUtils
                            .isNetworkConnected(FragmentTop.this.getContext())) {
                        FragmentTop.this.checkNetwork();
                    } else {
                        ThemeActions.openThemeDetailScreen(FragmentTop.this.getActivity(), card.getShortName(), FragmentTop.this.getSourceSection(), position,
                                FragmentTop.this.getSourceDetail(), card.hasPairedLiveWallpaper());
                    }
                }
            };
            cardAdapter.setupWithStyle(getContext(),
                    coverClickListener,
                    null, getNumberOfItemsPerRow(),
                    themeOfTheDay.get(i),
                    hasItem2 ? themeOfTheDay.get(i+1) : null,
                    hasItem3 ? themeOfTheDay.get(i+2) : null);
            apapters.add(cardAdapter);

        }

        // Both fields are replaced on every call, so a banner view set on the previous adapter is
        // not carried over.
        adapterData = apapters;
        mAdapter = new GenericAdapter(getContext(),  adapterData);

        // Wakes the setupAd subscriber, which puts the cached ad, if any, into the new adapter's
        // banner slot.
        adapterReadyStream.onNext(true);

        endOnDataSuccess();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Exceptions from unregister, such as Otto reporting that this object is not
            // registered, are ignored.
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // caches the latest native ad result and shows it once the adapter is ready
    protected void setupAd() {
        // firstElement keeps only the first ad and then disposes the upstream, and concatWith
        // subscribes to adapterReadyStream only after that, so displayAd runs once for the ad
        // itself and again for each adapter build. AutoDispose disposes the subscription at
        // onDestroy, the event matching onCreate where it is set up, and errors are ignored.
        mainViewModel.getTopNativeAdStream()
                .map(adResult -> {
                    this.cachedNativeAdResult = adResult;
                    return true;
                })
                .firstElement()
                .toObservable()
                .concatWith(adapterReadyStream)
                .doOnDispose(() -> {
                    Log.i(TAG, "getTopNativeAdResult - Disposing subscription from onCreate()");
                })
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(ready -> {
                    NativeAdHolder2 adResult = this.cachedNativeAdResult;
                    if (adResult != null) {
                        displayAd(adResult);
                    }
                }, error -> {
                });
    }

    @Subscribe
    public void on(ApkStatusListener.PackageAddedEvent event) {
        requestUpdate();
    }

    @Subscribe
    public void on(ApkStatusListener.PackageRemovedEvent event) {
        doHttpRequest();
    }

    @Subscribe
    public void on(AdManager.AdFreeChanged event) {
        // Rebuilds the rows from the last response so that banner placement follows the changed ad
        // setting through adEnabled().
        onDataSuccess(appAttribListResponse);
    }

    /**
     * onDataSuccess fills a third slot in each row only when this returns 3.
     */
    protected int getNumberOfItemsPerRow() {
        return 2;
    }

    @Override
    protected FacebookBannerId[] getBannerIds() {
        return new FacebookBannerId[0];
    }

    protected void onSetUpFirstItem(AppAttrib item) {

    }

    @Override
    protected List<AppAttrib> getLocalData() {
        return null;
    }

    @Subscribe
    public void onAdLoaded(BannerAdEvent event) {
        CrashReporter.log(TAG, "BannerAdEvent ");
        // Redraws the list when the loaded ad is the Wave_Top_Native one, or when an event carries
        // no ad and Facebook banners are off or that slot's holder is in the error state, so the
        // list is redrawn both when the ad arrives and when it fails.
        if (
            (
                event != null
                    && event.type == BannerAdEvent.Type.Loaded
                    && event.ad == AdManager.getInstance().getFacebookAds().getNativeAd(FacebookBannerId.Wave_Top_Native)

            ) ||
            (
                event != null
                    && event.ad == null
                    && (!Config.ADS_FACEBOOK_BANNER.isEnabled() || AdManager.getInstance().getFacebookAds().getBannerHolder(FacebookBannerId.Wave_Top_Native).state == FacebookAds.NativeAdHolder.State.error)
            )
        ) {
            refresh();
        }
    }

    protected void displayAdmobNative(NativeAd ad) {
        // Inflates the AdMob ad into admob_native_main_screen and wraps it in the adContainer of a
        // fresh main_ad_container view.
        NativeAdRenderer helper = new NativeAdRenderer(getContext());
        View adView = helper.inflate(ad, R.layout.admob_native_main_screen);
        final View main_ad_container =
            LayoutInflater.from(getContext()).inflate(R.layout.main_ad_container, null, false);
        ((ViewGroup)main_ad_container.findViewById(R.id.adContainer)).addView(adView);

        // Only the first banner slot gets the container view, since a view can have one parent;
        // refresh() then redraws the list.
        for(GenericAdapter.Item2 adapter : adapterData) {
            if (!(adapter instanceof BannerCardAdapter)) continue;
            ((BannerCardAdapter)adapter).setBannerView(main_ad_container);
            break;
        }

        // Runs even when the list has no banner slot, in which case the ad view is simply not
        // attached.
        refresh();
    }

    protected void displayAd(NativeAdHolder2 adResult) {
        // Shows nothing for a null or empty result, or while the fragment is detached or has no
        // context; only AdMob ads are rendered here.
        if (adResult != null && !adResult.isEmpty && isAdded() && getContext() != null) {
            if (adResult.hasAdMobAd()) {
                displayAdmobNative(adResult.adMobAd);
            }
        }
    }

    @Override
    protected boolean getExtraData(List<AppAttrib> responseData) {
        // Removes the entry with the theme of the day's shortname and every badgeVisible entry,
        // then inserts a new badged entry at index 0, so calling this again on the same list
        // leaves a single badged entry at the top. Returns true only when that entry was added; an
        // invalid theme or any exception, which is logged, gives false.
        try {
            //fetch theme of day
            NotificationApp themeOfTheDay = getThemeOfDay();
            if (themeOfTheDay.isValid()) {

                List<AppAttrib>
                    toRemove = new ArrayList<>();
                for (AppAttrib data : responseData) {
                    if (data.shortname.equals(themeOfTheDay.shortname)) {
                        toRemove.add(data);
                    } else if (data.badgeVisible) {
                        toRemove.add(data);
                    }
                }

                responseData.removeAll(toRemove);

                AppAttrib theme = new AppAttrib();
                theme.cover = themeOfTheDay.cover;
                theme.preview = themeOfTheDay.preview;
                theme.shortname = themeOfTheDay.shortname;

                // The injected entry takes only cover, preview and shortname from the notification
                // and gets a fixed rating of 4.5.
                theme.setRating("4.5");
                theme.badgeVisible = true;

                responseData.add(0, theme);

                Bundle b = new Bundle();
                b.putString("label", AppConfig.Placements.ThemePlacements.themeOfTheDay);
                b.putString("shortname", themeOfTheDay.shortname);
                b.putString("action", "show");
                b.putString("place", "top");
                AnalyticsEvent.logWithParams(AppConfig.Placements.banners, b);

                return true;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return false;
    }

    protected String tabName() {
        return NavigationTab.Id.TAB_TOP.key;
    }

    @Override
    public String provideTitle(Context context) {
        return "top";
    }
}
