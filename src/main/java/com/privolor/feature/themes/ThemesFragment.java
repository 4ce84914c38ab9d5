/*
 * Shows the top themes in a three-column grid, with a native ad in a container above it. Themes
 * are loaded from the activity-scoped ThemesViewModel on each resume, on pull-to-refresh, on retry
 * and on package added or removed bus events. An error shows the retry views. The ad comes from
 * the first holder on MainViewModel's native ad stream. booleanSubject emits after each list
 * render, which makes setupAd draw the stored ad again.
 */
package com.privolor.feature.themes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.uber.autodispose.AutoDispose;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.data.Item;
import com.privolor.feature.themes.adapter.ThemeListAdapter2;
import com.privolor.helper.NetworkUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.ui.adapter.OnItemClickListener;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.ui.fragment.NetworkAppList;
import com.privolor.utils.BusUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

// Fragment that shows list of themes.
public class ThemesFragment extends BaseFragment implements MainPageFragment.IVisible {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView themesList;
    private View retryButton;
    private View retryText;
    private ViewGroup adContainer;
    private MainViewModel viewModel;
    private ThemesViewModel themesViewModel;
    /**
     * Emits true after each showThemes call; as a BehaviorSubject it also replays the latest value
     * to a new subscriber.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> booleanSubject;
    /**
     * Holds the first holder taken from the ad stream; it is read each time booleanSubject emits.
     */
    private NativeAdHolder2 topAd;

    @Override
    public int getLayoutId() {
        return R.layout.themes_fragment;
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ViewModels are scoped to the activity, so their state is shared with other
        // fragments of the same activity.
        viewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        themesViewModel = ViewModelProviders.of(getActivity()).get(ThemesViewModel.class);
        booleanSubject = io.reactivex.subjects.BehaviorSubject.create();
    }

    @Override
    public void onPause() {
        BusUtils.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusUtils.register(this);
        // Both subscriptions are disposed at the next pause, and each resume starts them again.
        loadThemes();
        setupAd();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.swiperefresh);
        stopRefreshing();

        // The swipe-refresh spinner shows loading instead of this progress bar.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);

        retryButton = view.findViewById(R.id.retryButton);
        retryButton.setVisibility(View.GONE);
        retryText = view.findViewById(R.id.retryText);
        retryText.setVisibility(View.GONE);

        adContainer = view.findViewById(R.id.themes_ad_container);
        themesList = view.findViewById(R.id.themes_list);

        refreshLayout.setOnRefreshListener(() -> loadThemes());
        retryButton.setOnClickListener(view1 -> loadThemes());

        setupGrid();
    }

    @Subscribe
    public void onThemeDownloaded(ApkStatusListener.PackageRemovedEvent event) {
        loadThemes();
    }

    @Subscribe
    public void onThemeInstalled(ApkStatusListener.PackageAddedEvent event) {
        loadThemes();
    }

    private void loadThemes() {
        // An error shows the retry views; doOnTerminate hides the spinner after a result or an
        // error.
        themesViewModel.loadTopThemes().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(b -> {
                    startRefreshing();
                    hideRetry();
                })
                .doOnTerminate(() -> stopRefreshing())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(apps -> ThemesFragment.this.showThemes(apps), e -> showRetry());
    }

    /**
     * Each AppAttrib is wrapped in a ThemeItem so the click listener can recognise it.
     */
    private void showThemes(List<AppAttrib> wallpapers) {
        ArrayList<Item> items = new ArrayList<>();
        for (AppAttrib app : wallpapers) {
            ThemeItem theme = new ThemeItem();
            theme.attrib = app;
            items.add(theme);
        }

        ((ThemeListAdapter2) themesList.getAdapter()).setItems(items);

        // Signals setupAd to redraw the ad, then announces on the bus that this fragment's list
        // was rendered.
        booleanSubject.onNext(true);
        BusUtils.getBus().post(new NetworkAppList.ListRenderedEvent(this));
    }

    private void stopRefreshing() {
        if (this.refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    private void hideRetry() {
        retryButton.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
    }

    private void startRefreshing() {
        if (this.refreshLayout != null)
            refreshLayout.setRefreshing(true);
    }


    private void showRetry() {
        retryButton.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.VISIBLE);
    }

    private boolean isPremiumUser() {
        return SubscriptionPrefs.isAllowSubscription(getContext())
                || AppPreferences.isPremiumPurchased(getContext());
    }

    private final OnItemClickListener coverClickListener = (view, position) -> {
        final Context context = getContext();
        final Item item = ((ThemeListAdapter2) themesList.getAdapter()).getItem(position);
        if (item instanceof ThemeItem) {
            ThemeItem theme = (ThemeItem) item;
            Bundle eventProperties = new Bundle();
            // The click is logged before the network check, so clicks made offline are counted
            // too.
            eventProperties.putString("place", "THEME_SCREENS_TOP");
            eventProperties.putString("theme", theme.attrib.shortname);
            AnalyticsEvent.logWithParams("COVER_CLICKS", eventProperties);
            if (!NetworkUtils.isNetworkConnected(context)) {
                ThemeActions.showNoInternetDialog(context);
                return;
            }
            // Opens the detail screen with source NEW and the tapped grid position.
            ThemeActions.openThemeDetailScreen(
                    context,
                    theme.attrib.shortname,
                    BaseDetailFragment.DetailSource.NEW,
                    position,
                    "new",
                    theme.hasPairedWallpaper());
        }
    };

    private void setupGrid() {
        // A new, empty adapter is created each time the view is built, with the premium flag read
        // at that time.
        final ThemeListAdapter2 adapter = new ThemeListAdapter2(ServerUrls.getLiveWallpaperUrl(getContext()), new ArrayList<>(0), isPremiumUser());
        adapter.setItemClickListener(coverClickListener);
        themesList.setAdapter(adapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Ad positions span layoutManager.getSpanCount() columns; every other cell takes 1 of the 3.
                return adapter.isAdPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        themesList.setHasFixedSize(true);
        themesList.setLayoutManager(layoutManager);
    }

    private void displayAd(NativeAdHolder2 adHolder) {
        // Skips a null or empty holder and a fragment that is no longer attached; only an AdMob ad
        // is rendered.
        if (adHolder == null || adHolder.isEmpty) return;
        if (!isAdded() || getContext() == null) return;
        if (adHolder.hasAdMobAd()) {
            displayAdmobNative(adHolder.adMobAd);
        }
    }

    /**
     * The first holder is stored in topAd and mapped to true; firstElement ignores later holders.
     * concatWith then subscribes to booleanSubject, which replays the last render and emits on
     * each later one. Each value redraws topAd. With the default boundary, a subscription made in
     * onResume is disposed at the matching ON_PAUSE.
     */
    private void setupAd() {
        viewModel.getNativeAdStream()
                .map(nativeAdHolder2 -> {
                    topAd = nativeAdHolder2;
                    return true;
                })
                .firstElement()
                .toObservable()
                .concatWith(booleanSubject)
                .doOnDispose(() -> Log.i("ThemesFragment", "getTopNativeAdResult - Disposing subscription from onCreate()"))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(b -> {
                    if (topAd != null) {
                        displayAd(topAd);
                    }
                }, t -> {

                });
    }

    private void displayAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        View adView = renderer.inflate(nativeAd, R.layout.admob_native_tab_new);
        // Clears the container first, so repeated redraws leave exactly one ad view in it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }
}
