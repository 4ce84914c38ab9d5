/*
 * Shows the list of newest themes, fetched from the getnew.php endpoint with the wallpaper store's
 * shared query appended, laid out three per row through the FragmentTop base. The first item gets
 * the ClickOnCover hint's target view id, and when no free live wallpaper has been saved yet it is
 * saved as that wallpaper. Otto bus events drive updates: a pin request moves a named theme to the
 * front and resets the ClickOnCover hint flag, later hint steps rebuild the list from the cached
 * response, and package removal strips installed themes. A native ad result is cached and shown
 * again each time the adapter reports ready.
 */
package com.privolor.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.ads.formats.NativeAd;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.FacebookBannerId;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.app.WallpaperStore;
import com.privolor.data.AppAttrib;
import com.privolor.ftue.FirstFreeLwPrefs;
import com.privolor.ftue.FtueStepStore;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintViewModel;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.ui.adapter.GenericAdapter;
import com.privolor.ui.cards.BannerCardAdapter;
import com.privolor.utils.StringUtils;

import java.util.List;

import com.squareup.otto.Subscribe;

/**
 * Latest tab fragment: Displays the list of new themes
 */
public class FragmentLatest extends FragmentTop {

    private static final String TAG = "FragmentLatest";

    private HintViewModel hintViewModel;

    /**
     * True for ClickOnCover and every Hint declared before it, because the check compares enum
     * ordinals; reordering the Hint constants changes which events on(Hint) ignores.
     */
    private boolean isFtueFirstSteps(Hint ftueHint) {
        return ftueHint.ordinal() <= Hint.ClickOnCover.ordinal();
    }

    /**
     * When a free live wallpaper name is already stored nothing is saved; otherwise the first
     * item's short name is saved. Any exception is caught and sent to CrashReporter so list setup
     * continues, including the NullPointerException from a null first item reaching
     * first.shortname in the save branch.
     */
    private void setFirstItemFree(AppAttrib first) {
        try {
            if (FirstFreeLwPrefs.hasFirstFreeLw(getContext())) {
                String shortName = FirstFreeLwPrefs.getFirstFreeLw(getContext());
                if (null != first && StringUtils.isNotEmpty(first.shortname)) {
                    boolean fFirstItemIsFree = first.shortname.equals(shortName);
                }
            } else {
                // set the first item as the free live wallpaper
                WallpaperStore wpStore = WallpaperStore.getInstance(getContext());
                int numInstalled = wpStore.getInstalledWallpapers().size();
                FirstFreeLwPrefs.saveFirstFreeLw(getContext(), first.shortname);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    protected boolean canPlaceBannerAd(int insertPos, int badgesCount) {
        // Banners may only go in the first row: with three items per row, insert positions 0, 1
        // and 2 qualify when ads are enabled, and position 3 onward never does.
        return adEnabled() && insertPos < getNumberOfItemsPerRow();
    }

    @Override
    protected void displayAdmobNative(NativeAd nativeAd) {

        // One view is inflated and handed to every BannerCardAdapter in adapterData, then
        // refresh() redraws the list so the banners show it.
        NativeAdRenderer renderer = new NativeAdRenderer(getContext());
        @SuppressLint("InflateParams")
        View adView = renderer.inflate(nativeAd, R.layout.admob_native_tab_new);

        for (GenericAdapter.Item2 item2 : adapterData) {
            if (!(item2 instanceof BannerCardAdapter))
                continue;

            BannerCardAdapter betterBannerAdapter = (BannerCardAdapter) item2;
            betterBannerAdapter.setBannerView(adView);
        }

        refresh();
    }

    @Override
    protected void endOnDataSuccess() {
        super.endOnDataSuccess();
    }

    @Override
    public String getApiMethod() {
        WallpaperStore store = WallpaperStore.getInstance(getContext());
        return "getnew.php" + store.getSharedQuery();
    }

    @Override
    protected BaseDetailFragment.DetailSource getSourceSection() {
        return BaseDetailFragment.DetailSource.NEW;
    }

    @Override
    public ReadTopNewJson.Source getTabIndex() {
        return ReadTopNewJson.Source.NEW;
    }

    @Subscribe
    public void on(AddThemeAsFirstAndShowHint event) {
        // The theme is looked up across all sources; if it isn't found the event is dropped and
        // the hint flag is left unchanged.
        AppAttrib appAttribTheme = ReadTopNewJson.getThemeAllSources(-1, event.shortName);

        if (appAttribTheme == null) {
            return;
        }

        placeThemeFirst(appAttribTheme);
        // reset the ClickOnCover hint flag
        FtueStepStore.getInstance().setHintFlag(Hint.ClickOnCover, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hintViewModel = ViewModelProviders.of(getActivity()).get(HintViewModel.class);
    }

    @Override
    public void onResume() {
        // When ReadTopNewJson holds no new theme, the cached response is dropped before
        // super.onResume() so the base class has no list to reuse; the inline comment marks this
        // as forcing a data update.
        if (ReadTopNewJson.GetInstance().newTheme == null) {
            appAttribListResponse = null; // force data update
        }

        super.onResume();
    }

    @Override
    protected void onSetUpFirstItem(AppAttrib first) {
        setFirstItemFree(first);
        // Runs after setFirstItemFree so the first card carries the view id that the ClickOnCover
        // hint points at.
        first.specialViewId = Hint.ClickOnCover.targetViewId;
    }

    @Override
    protected String tabName() {
        return NavigationTab.Id.TAB_NEW.key;
    }

    @Subscribe
    public void on(Hint event) {
        // ignore the first onboarding steps
        if (isFtueFirstSteps(event))
            return;

        // reuse the cached response if present
        if (appAttribListResponse != null) {
            // onDataSuccess rebuilds the adapter items from the cached list and refresh() then
            // shows them; with no cached response the event does nothing.
            onDataSuccess(appAttribListResponse);
            refresh();
        }
    }

    @Override
    protected void setupAd() {
        // Only the first native ad result is taken. After it, each adapterReadyStream emission
        // triggers displayAd with the cached result, so a rebuilt adapter gets the ad again.
        // Errors are swallowed, and the subscription is disposed with the fragment's lifecycle.
        mainViewModel.getTopNativeAdStream()
                .map(result -> {
                    cachedNativeAdResult = result;
                    return true;
                })
                .firstElement()
                .toObservable()
                .concatWith(adapterReadyStream)
                .doOnDispose(() -> Log.i(TAG, "getTopNativeAdResult - Disposing subscription from onCreate()"))

                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(obj -> {
                    if (cachedNativeAdResult != null) {
                        displayAd(cachedNativeAdResult);
                    }
                }, throwable -> {
                });
    }

    @Override
    @Subscribe
    public void on(ApkStatusListener.PackageRemovedEvent event) {
        // Handles package removal itself instead of calling the base handler: installed themes are
        // removed from the list and the list is refreshed.
        removeInstalledThemesAndRefresh();
    }

    @Override
    @Subscribe
    public void on(ApkStatusListener.PackageAddedEvent event) {
        super.on(event);
    }

    /**
     * Bus event carrying the short name of the theme to put at the front of the list.
     */
    public static class AddThemeAsFirstAndShowHint {

        public String shortName;

        public AddThemeAsFirstAndShowHint(String shortname) {
            this.shortName = shortname;
        }

    }


    @Override
    protected FacebookBannerId[] getBannerIds() {
        // This tab uses no Facebook banner ids.
        return new FacebookBannerId[]{};
    }

    @Override
    protected int getNumberOfItemsPerRow() {
        return 3;
    }

    @Override
    protected String getSourceDetail() {
        return "new";
    }

}
