/*
 * Shows the themes screen as a three-column grid whose first two positions take the full row
 * width. One load zips the wallpaper config with the unfiltered NEW search into a
 * ThemesWithFiltersContent, binds it on the main thread, and shows a retry area on error. The
 * bound config supplies the theme types that type, tag and category clicks pass when they open a
 * filtered list. When the reward countdown is on, a CountDownTimer writes the time left in the 24
 * hours after the last reward into the adapter's subtitle.
 */
package com.privolor.feature.themes;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.AppAttrib;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.data.ThemesWithFiltersContent;
import com.privolor.data.WallpapersConfig;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.config.ShopVariantConfig;
import com.privolor.feature.themes.adapter.ThemeListAdapter;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.helper.NetworkUtils;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.ui.fragment.NetworkAppList;
import com.privolor.utils.BusUtils;
import com.privolor.utils.DisplayUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThemesWithFiltersFragment extends BaseFragment implements MainPageFragment.IVisible, ThemeListAdapter.ThemeListener {

    private ThemeListAdapter adapter;
    private List<String> themeTypes;
    private ThemesViewModel viewModel;
    private Group progressLayout;
    private Group retryLayout;
    private RecyclerView themesList;
    private CountDownTimer countDownTimer;
    private boolean countdownEnabled;

    /**
     * Runs only when the onboarding config's fourthFlag is on and no discount notification is due.
     * It scans the newTheme list in ReadTopNewJson in order and takes up to 3 themes priced
     * exactly 1000. For example, prices [0, 1000, 500, 1000] give two themes, and a list with none
     * skips the grant call.
     */
    private void grantRewardThemes() {
        if (!OnboardingSplitConfig.fetch().fourthFlag || NotificationHelper.shouldShowDiscountNotification(requireContext())) {
            return;
        }
        List<AppAttrib> allThemes = ReadTopNewJson.GetInstance().newTheme;
        if (allThemes == null) return;

        List<AppAttrib> paidThemes = new ArrayList<>();
        // Grant the first 3 themes priced at 1000
        int themesToReward = 3;
        for (int i = 0; i < allThemes.size(); i++) {
            if (allThemes.get(i).price == 1000) {
                paidThemes.add(allThemes.get(i));
                themesToReward--;
                if (themesToReward == 0) {
                    break;
                }
            }
        }
        if (paidThemes.size() > 0) {
            RewardUtils.grantThemes(requireContext(), paidThemes);
        }
    }

    /**
     * zipWith emits only after both the config and the search have emitted, and an error from
     * either fails the whole load and shows retry. doOnTerminate hides the progress group on
     * success or error. AutoDispose ends the subscription at ON_DESTROY.
     */
    private void loadThemes() {
        progressLayout.setVisibility(View.VISIBLE);
        viewModel.loadTopConfig()
          .zipWith(viewModel.loadNewThemes(ReadTopNewJson.Source.NEW), (wallpapersConfig, searchWallpapersResult) -> {
              ThemesWithFiltersContent data = new ThemesWithFiltersContent();
              data.setWallpapersConfig(wallpapersConfig);
              data.setSearchWallpapersResult(searchWallpapersResult);
              return data;
          })
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnTerminate(() -> progressLayout.setVisibility(View.GONE))
          .as(com.uber.autodispose.AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
          .subscribe(this::bindContent, e -> {
              e.printStackTrace();
              showRetry();
          });
    }

    private void startCountdown() {
        // Any earlier timer is cancelled first so that two timers never write the subtitle at
        // once.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Time left in a 24-hour window from the last reward. If the last reward was 23 hours ago,
        // 86400000 - 82800000 = 3600000 ms, which is one hour. A result of one second or less,
        // including a negative one once the window has passed, hides the subtitle and starts no
        // timer.
        long remainingForMilli = 86400000L - (System.currentTimeMillis() - RewardUtils.getLastRewardTime(getContext()));
        if (remainingForMilli <= 1000) {
            adapter.setSubtitle(false, "");
        } else {
            countDownTimer = new CountDownTimer(remainingForMilli, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the milliseconds into clock parts: 3725000 ms is 3725 s, which shows
                    // as 01:02:05. Hours are taken modulo 24.
                    long totalSecs = millisUntilFinished / 1000;
                    int seconds = (int) (totalSecs % 60);
                    int minutes = (int) ((totalSecs / 60) % 60);
                    int hours = (int) ((totalSecs / (60 * 60)) % 24);
                    adapter.setSubtitle(
                      true,
                      getString(R.string.hour_minute_seconds_template,
                        String.format(Locale.getDefault(),"%02d", hours),
                        String.format(Locale.getDefault(),"%02d", minutes),
                        String.format(Locale.getDefault(),"%02d", seconds)));
                }

                @Override
                public void onFinish() {
                    adapter.setSubtitle(false, "");
                    adapter.notifyDataSetChanged();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * The adapter receives this value once, when the view is created.
     */
    private boolean isPremiumUser() {
        return SubscriptionPrefs.isAllowSubscription(getContext())
          || AppPreferences.isPremiumPurchased(getContext());
    }

    @Override
    public void onCategoryClick(String categoryName) {
        ThemeActions.openFilteredThemes(null, null, categoryName, themeTypes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so it outlives this fragment's view and is
        // shared with other fragments of the same activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(ThemesViewModel.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer uses the adapter and getString, so it is stopped together with the view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onPause() {
        // Unregistering here matches registering in onResume, so the fragment gets bus events only
        // while it is resumed.
        BusUtils.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusUtils.register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        themesList = view.findViewById(R.id.themes_list);
        progressLayout = view.findViewById(R.id.progress_layout);
        retryLayout = view.findViewById(R.id.retry_layout);
        // The countdown needs both CustomMainConfig's hidden flag and rewards to be enabled.
        countdownEnabled = CustomMainConfig.load().hidden && RewardUtils.isRewardEnabled(getContext());
        adapter = new ThemeListAdapter(requireContext(), this, isPremiumUser(), countdownEnabled);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0 and 1 take the span returned by getSpanCount(). Every other item fills one of
                // the 3 columns.
                if (position == 0 || position == 1) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        themesList.setAdapter(adapter);
        themesList.setLayoutManager(gridLayoutManager);
        loadThemes();
        // Adds bottom padding equal to the app bar height. With clipToPadding off, items draw into
        // that padding while scrolling, and the list has a 4 dp vertical fading edge.
        if (ShopVariantConfig.load().enabled) {
            themesList.setFadingEdgeLength((int) DisplayUtils.dpToPx(4, getContext()));
            themesList.setVerticalFadingEdgeEnabled(true);
            themesList.setClipToPadding(false);
            themesList.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.appbar_bottom_height));
        }
        if (countdownEnabled) {
            startCountdown();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.themes_with_filters_fragment;
    }

    @Override
    public void onVisible() {
        UiEvents.logFlurryEvent(UiEvents.screenWallpapers);
    }

    /**
     * A click hides the retry group and reruns the full load of both config and themes.
     */
    private void showRetry() {
        retryLayout.setVisibility(View.VISIBLE);
        retryLayout.setOnClickListener(view -> {
            retryLayout.setVisibility(View.GONE);
            loadThemes();
        });
    }

    private void bindContent(ThemesWithFiltersContent content) {
        // A null content shows retry instead of binding.
        if (content != null) {
            bindConfig(content.getWallpapersConfig());
            bindResults(content.getSearchWallpapersResult());
        } else {
            showRetry();
        }
    }

    private void bindConfig(WallpapersConfig config) {
        // Kept for the click handlers, which pass it with every filtered-list open. It stays null
        // until the first load succeeds.
        this.themeTypes = config.getThemeTypes();
        adapter.applyConfig(config);
    }

    @Override
    public void onTagClick(String tagName) {
        ThemeActions.openFilteredThemes(null, tagName, null, themeTypes);
    }

    @Override
    public void onTypeClick(String typeName) {
        ThemeActions.openFilteredThemes(typeName, null, null, themeTypes);
        UiEvents.logFlurryEvent(UiEvents.btnClickFilter);
    }

    private void bindResults(SearchWallpapersResult result) {
        // The grant runs before binding, after the view model has already refreshed ReadTopNewJson
        // during the load.
        grantRewardThemes();
        new ArrayList<>(result.getWallpapers());
        adapter.applySearchResults(result);
        progressLayout.setVisibility(View.GONE);
        // The event carries this fragment as its source.
        BusUtils.getBus().post(new NetworkAppList.ListRenderedEvent(this));
    }

    /**
     * The click is logged with the theme's short name before the network check, so offline clicks
     * are also logged. When offline, a dialog is shown and the detail screen does not open.
     */
    @Override
    public void onThemeClick(ThemeItem item, int i) {
        Bundle extras = new Bundle();
        extras.putString("place", "THEME_SCREENS_TOP");

        extras.putString("theme", item.attrib.shortname);
        AnalyticsEvent.logWithParams("COVER_CLICKS", extras);

        if (!NetworkUtils.isNetworkConnected(requireContext())) {
            ThemeActions.showNoInternetDialog(requireContext());
            return;
        }
        // The position i and the paired-wallpaper flag are passed through to the detail screen.
        ThemeActions.openThemeDetailScreen(requireContext(), item.attrib.shortname, BaseDetailFragment.DetailSource.NEW, i, "new", item.hasPairedWallpaper());
    }
}
