/*
 * Shows wallpaper search results narrowed by type, category and tag, with a horizontal type list,
 * a horizontal tag list and a three-column result grid. Initial filters come from the fragment
 * arguments. Tapping a type or tag toggles that filter and runs a new search through the
 * activity-scoped ThemesViewModel. Each result replaces the tag list and the grid. The search is
 * logged under a key built from the three filters. When hosted by MainActivity, the toolbar title
 * lists the active filters and is restored on detach. Back clears a selected tag before it lets
 * the host handle the press.
 */
package com.privolor.feature.themes;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.data.Item;
import com.privolor.data.SearchWallpapersResult;
import com.privolor.feature.themes.adapter.ThemeListAdapter2;
import com.privolor.feature.themes.adapter.ThemeTagAdapter;
import com.privolor.feature.themes.adapter.ThemeTypeAdapter;
import com.privolor.feature.themes.generic.Triple;
import com.privolor.helper.EventLogger;
import com.privolor.helper.FlurryHelper;
import com.privolor.helper.NetworkUtils;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.OnBackPressedListener;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.adapter.OnItemClickListener;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import java.util.ArrayList;
import java.util.List;

public class ThemesFilteredFragment extends BaseFragment implements ThemeTagAdapter.ThemeTagListener, ThemeTypeAdapter.ThemeTypeListener, OnBackPressedListener {

    /**
     * Filter state; null or an empty string means no filter. Set from the arguments in onCreate
     * and changed by type and tag clicks.
     */
    private String type;
    private String category;
    private String tag;
    private RecyclerView typesList;
    private RecyclerView tagsList;
    private RecyclerView themesList;
    /**
     * Comes from the "types_list" argument and stays null when the fragment has no arguments.
     */
    private List<String> filterTypes;
    private ThemeTypeAdapter typesAdapter;
    private ThemeTagAdapter tagsAdapter;
    private ThemeListAdapter2 themesAdapter;
    private View retryButton;
    private View retryText;
    private Group noResultsGroup;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Layout manager of the types list, kept so loadWallpapers can scroll the selected type into
     * view.
     */
    private LinearLayoutManager layoutManager;
    private ThemesViewModel viewModel;
    //state
    private List<Triple<String, String, String>> searchHistory = new ArrayList<>();
    /**
     * Set when a running search is disposed at pause, so onResume can start it again.
     */
    private boolean searchInterrupted;

    @Override
    public int getLayoutId() {
        return R.layout.filtered_themes_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes an AppCompatActivity host; the up arrow is enabled only if that host
        // has a support action bar.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        //A selected tag is cleared first; otherwise back is not consumed here.
        if ((TextUtils.isEmpty(type) && TextUtils.isEmpty(category)) ||
                TextUtils.isEmpty(tag)) {
            return false;
        }
        // Reached only when a tag is set and type or category is set; for example type "Neon" with
        // tag "" returns false above. The reload passes false, so this search is not added to
        // searchHistory.
        tag = "";
        updateTitle();
        loadWallpapers(false);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the same ThemesViewModel instance is shared with other
        // fragments of that activity.
        viewModel = ViewModelProviders.of(requireActivity()).get(ThemesViewModel.class);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getString("type");
            tag = arguments.getString("tag");
            category = arguments.getString("category");
            filterTypes = arguments.getStringArrayList("types_list");
            // updateTitle changes the toolbar only when the host is MainActivity.
            updateTitle();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This fragment replaces the MainActivity toolbar title, so the title is restored when it
        // leaves.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).restoreToolbarTitle();
        }
    }

    @Override
    public void onPause() {
        // The bus is registered only between onResume and onPause.
        BusUtils.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusUtils.register(this);
        UiEvents.logFlurryEvent(UiEvents.screenFilteredWallpapers);
        // Reruns only a search that a pause disposed, without adding it to searchHistory again.
        if (searchInterrupted) {
            searchInterrupted = false;
            loadWallpapers(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //noinspection ConstantConditions
        refreshLayout = view.findViewById(R.id.swiperefresh);
        // Ensures the swipe spinner starts hidden until a search subscribes.
        stopRefreshing();

        noResultsGroup = view.findViewById(R.id.no_results);

        typesList = view.findViewById(R.id.types_list);
        tagsList = view.findViewById(R.id.tags_list);
        themesList = view.findViewById(R.id.themes_list);
        retryButton = view.findViewById(R.id.retryButton);
        retryText = view.findViewById(R.id.retryText);

        typesAdapter = new ThemeTypeAdapter(getContext(), this);
        layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
        typesList.setAdapter(typesAdapter);
        typesList.setLayoutManager(layoutManager);
        typesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Disables pull-to-refresh while the user drags the types list, so a sideways drag
                // is not taken as a refresh gesture.
                refreshLayout.setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }

        });
        // The selected type is set before setTypes, so the selection is in place when the types
        // are bound.
        if (type != null) {
            typesAdapter.setSelectedType(type);
        }
        typesAdapter.setTypes(filterTypes);

        tagsAdapter = new ThemeTagAdapter(requireContext(), this);
        tagsList.setAdapter(tagsAdapter);
        tagsList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));

        // Starts empty, and the premium flag is read once when the view is created.
        themesAdapter = new ThemeListAdapter2(ServerUrls.getLiveWallpaperUrl(getContext()), new ArrayList<>(), isPremiumUser());
        themesList.setAdapter(themesAdapter);
        themesList.setHasFixedSize(true);
        themesList.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        themesAdapter.setItemClickListener(itemClickListener);

        refreshLayout.setOnRefreshListener(this::reload);
        retryButton.setOnClickListener(view1 -> reload());

        // The first search is added to searchHistory.
        reload();
    }

    private void reload() {
        loadWallpapers(true);
    }

    @Override
    public void onTypeClick(String type) {
        // Tapping the selected type clears it and keeps the tag; tapping another type selects it
        // and clears the tag. For example, with "Neon" selected, tapping "Neon" leaves type "";
        // tapping "Cars" sets type "Cars" and tag "".
        if (!TextUtils.isEmpty(this.type) && this.type.equals(type)) {
            this.type = "";
            typesAdapter.setSelectedType("");
        } else {
            this.type = type;
            this.tag = "";
            typesAdapter.setSelectedType(type);
        }
        reload();
        updateTitle();
        UiEvents.logFlurryEvent(UiEvents.btnClickFilter);
    }

    private void loadWallpapers(boolean addToHistory) {
        if (addToHistory)
            searchHistory.add(new Triple<>(type, tag, category));
        // Skipped before onViewCreated, and when no type is selected.
        if (layoutManager != null && StringUtils.isNotEmpty(type)) {
            layoutManager.scrollToPosition(typesAdapter.indexOfType(type));
        }
        try {
            // A failure while logging is caught, so it never stops the search.
            new EventLogger(getContext()).logSearchView(buildCacheKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The search is disposed at ON_PAUSE through AutoDispose, so results never reach a paused
        // fragment, and onResume restarts it. An error shows the retry views.
        viewModel.searchThemes(ReadTopNewJson.Source.FILTERED, type, tag, category).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(b -> {
                    // Each new search shows the spinner and hides the retry views; doOnTerminate
                    // below hides the spinner after a result or an error.
                    startRefreshing();
                    hideRetry();
                })
                .doOnTerminate(() -> stopRefreshing())
                .doOnDispose(() -> {
                    searchInterrupted = true;
                    stopRefreshing();
                })
                .as(com.uber.autodispose.AutoDispose.autoDisposable(com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(result -> ThemesFilteredFragment.this.showResults(result), e -> {
                    e.printStackTrace();
                    showRetry();
                });
    }

    private void showResults(SearchWallpapersResult result) {
        // The selected tag is set before the tags from this result are bound.
        tagsAdapter.setSelectedTag(tag);
        tagsAdapter.setTags(result.getTags());
        List<Item> items = new ArrayList<>();
        // Each AppAttrib is wrapped in a ThemeItem, which is the type the click listener acts on.
        for (AppAttrib appAttrib : result.getWallpapers()) {
            ThemeItem item = new ThemeItem();
            item.attrib = appAttrib;
            items.add(item);
        }
        themesAdapter.setItems(items);
        // An empty result shows the no-results group; any result hides it.
        if (items.size() == 0) {
            noResultsGroup.setVisibility(View.VISIBLE);
        } else {
            noResultsGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTagSelected(String tag) {
        // Tapping the selected tag clears it; any other tag replaces it. FlurryHelper logs the
        // tapped tag in both cases.
        if (!TextUtils.isEmpty(this.tag) && this.tag.equals(tag)) {
            this.tag = "";
        } else {
            this.tag = tag;
        }
        FlurryHelper.logTagClick(tag);
        reload();
        updateTitle();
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

    /**
     * Adds each non-empty filter in the order type, category, tag, each formatted with the same
     * template and followed by a space; with no filters the title is "".
     */
    private void updateTitle() {
        if (getActivity() instanceof MainActivity) {
            String title = "";
            if (!TextUtils.isEmpty(type)) {
                title = getString(R.string.wallpaper_tag_template, type) + " ";
            }

            if (!TextUtils.isEmpty(category)) {
                title += getString(R.string.wallpaper_tag_template, category) + " ";
            }

            if (!TextUtils.isEmpty(tag)) {
                title += getString(R.string.wallpaper_tag_template, tag) + " ";
            }
            ((MainActivity) getActivity()).setToolbarTitle(title);
        }
    }

    private boolean isPremiumUser() {
        // Premium if a subscription is allowed or a premium purchase is recorded.
        return SubscriptionPrefs.isAllowSubscription(getContext())
                || AppPreferences.isPremiumPurchased(getContext());
    }

    /**
     * True only for a fragment that is non-null, visible, added and resumed, and is neither being
     * removed nor detached; the first failed check returns false.
     */
    public static boolean isFragmentActive(Fragment fragment){
        boolean active = true;
        if (fragment == null){
            active = false;
        } else if (!fragment.isVisible()){
            active = false;
        } else if (!fragment.isAdded()){
            active = false;
        } else if (!fragment.isResumed()){
            active = false;
        } else if (fragment.isRemoving()){
            active = false;
        } else if (fragment.isDetached()){
            active = false;
        }
        return active;
    }

    /**
     * Each empty part becomes "none"; for example type "Anime", no category and tag "cat" give
     * "Anime_none_cat".
     */
    private String buildCacheKey() {
        String key = "";
        key += TextUtils.isEmpty(type) ? "none" : type;
        key += "_";

        key += TextUtils.isEmpty(category) ? "none" : category;
        key += "_";

        key += !TextUtils.isEmpty(tag) ? tag : "none";

        return key;
    }

    private final OnItemClickListener itemClickListener = (view, position) -> {
        final Context context = getContext();
        // Only ThemeItem entries open a detail screen; other item types are ignored.
        Item item = ((ThemeListAdapter2) themesList.getAdapter()).getItem(position);
        if (item instanceof ThemeItem) {
            ThemeItem theme = (ThemeItem) item;
            // With no connection, a dialog is shown and the detail screen is not opened.
            if (!NetworkUtils.isNetworkConnected(context)) {
                ThemeActions.showNoInternetDialog(context);
                return;
            }

            ThemeActions.openThemeDetailScreen(
                    context,
                    theme.attrib.shortname,
                    BaseDetailFragment.DetailSource.FILTERED,
                    position, "new",
                    theme.hasPairedWallpaper());
        }
    };

}
