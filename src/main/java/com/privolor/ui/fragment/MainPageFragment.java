/*
 * Hosts a ViewPager of tab fragments with a TabLayout header, or a bottom app bar of icon buttons
 * instead when the shop variant config is enabled. Page changes come from tab taps, swipes,
 * app-bar buttons, the Otto bus ChangeTab event, the view model's ActiveTab screen state and
 * AppState's pending action; most programmatic ones go through setCurrentItem, which maps a tab id
 * to a pager position and refreshes the app-bar icons. onCreate loads the configs and view model
 * that onViewCreated then reads. The tab listener and Rx subscription live from onResume to
 * onPause, and the bus registration from onStart to onStop.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.tabs.TabLayout;
import com.privolor.app.AppState;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.feature.config.DetailActionConfig;
import com.privolor.feature.config.ShopVariantConfig;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ActiveTab;
import com.privolor.feature.state.components.ShowScreen;
import com.privolor.helper.EventLogger;
import com.privolor.helper.NetworkUtils;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.ActionBarConfig;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.statistics.UserActions;
import com.privolor.ui.SoftKeyboardManager;
import com.privolor.ui.activity.MainViewModel;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import io.reactivex.disposables.Disposable;

/**
 * Responsible for showing the tabs content pages
 */
public class MainPageFragment extends BaseFragment implements TitleProvider {

    private static final String TAG = "ThemePageFragment";
    /**
     * Filled lazily by tabs() and then reused; onPageSelected reads this field directly and guards
     * against null.
     */
    private NavigationTab[] tabs;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter adapter;
    private EventLogger fbEvents;
    private RelativeLayout bottomNavigation;
    private MainViewModel mainViewModel;
    /**
     * Holds the ActiveTab subscription; it is disposed in onPause and replaced by getDisposables
     * on the next resume.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;


    /**
     * Loaded in onCreate; its enabled flag chooses between the bottom app bar and the tab strip,
     * so onViewCreated and switchAppBarSelectedIcon depend on onCreate having run.
     */
    private ShopVariantConfig splitAppBar;
    private CustomMainConfig splitAutocreateWlp;
    private BottomAppBar appBar;
    private ImageButton btnCreateCustom;
    private ImageButton btnHome;
    private ImageButton btnWallpapers;
    private ImageButton btnRewards;
    private ImageButton btnLocal;

    /**
     * Switches the view pager page when a tab is selected.
     */
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tabItem) {
            // The tab position equals the pager position because onViewCreated adds one header per
            // entry of tabs(), in the same order.
            int itemPos = tabItem.getPosition();

            viewPager.setCurrentItem(itemPos);

            final NavigationTab selectedTab = tabs()[itemPos];

            CrashReporter.log(TAG, "onTabSelected " + selectedTab + " opened " + SoftKeyboardManager.getInstance().isVisible() + " opening " + SoftKeyboardManager.getInstance().isShowing());

            // The soft keyboard is hidden for every tab except the local one, whether it is fully
            // shown or still opening.
            if (selectedTab.tabId != NavigationTab.Id.TAB_LOCAL &&
                (SoftKeyboardManager.getInstance().isVisible() ||
                    SoftKeyboardManager.getInstance().isShowing()
                )
            ) {
                SoftKeyboardManager.getInstance().hideFromWindow(getActivity());
            }

            // Tells other bus subscribers which tab id is now selected, then records the tap as a
            // user action.
            BusUtils.getBus().post(new SelectedTabPosition(selectedTab.tabId));
            BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.clickTabs));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tabItem) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tabItem) {
        }
    };

    /**
     * Once a CompositeDisposable is disposed, RxJava disposes anything added to it later, which is
     * why getDisposables builds a fresh one.
     */
    private void disposeSubscriptions() {
        if (this.disposables != null) {
            this.disposables.dispose();
        }
    }

    private MainPagerAdapter getAdapter() {

        if (adapter == null) {

            // Built with the child fragment manager, so the page fragments are owned by this
            // fragment and created once per adapter.
            adapter = new MainPagerAdapter(getChildFragmentManager(), tabs());
        }

        return adapter;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pager_slidding_fragment;
    }

    private io.reactivex.disposables.CompositeDisposable getDisposables() {
        if (this.disposables == null || this.disposables.isDisposed()) {
            this.disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        return this.disposables;
    }

    /**
     * Sets up the legacy bottom navigation, which is kept hidden.
     */
    @Deprecated
    protected void setupBottomNavigation(View view) {

        this.bottomNavigation = view.findViewById(R.id.main_bottom_navigation);
        this.bottomNavigation.setVisibility(View.GONE);

        // The bottom navigation stays hidden, so these clicks only matter if it is made visible;
        // both handlers only log an event carrying the current tab key.
        this.bottomNavigation.findViewById(R.id.custom_themes).setOnClickListener((View clickedView) -> showCustomWallpaperScreen());

        this.bottomNavigation.findViewById(R.id.caller_themes).setOnClickListener((View v) -> sendFBEventCallerThemesClicked(tabName()));
    }

    private void showCustomWallpaperScreen() {
        sendFBEventCustomThemeClicked(tabName());
    }

    private void handleTabRequest() {

        // Example: online with pendingAction "New" selects TAB_NEW, since the comparison ignores
        // case; offline with "toprated" selects TAB_LOCAL; online with a null action matches no
        // branch and keeps the current page.
        final boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getContext());
        CrashReporter.log(TAG, "handleTabRequest isNetworkConnected " + isNetworkConnected + " selectedTab " + AppState.getInstance().pendingAction);
        // When offline, or when the pending action is "local", the local tab is shown. When online
        // with an unrecognised action, the current page stays. pendingAction is cleared once
        // applied, so a later resume keeps the user's tab.
        if (isNetworkConnected && !"local".equalsIgnoreCase(AppState.getInstance().pendingAction)) {
            if ("toprated".equalsIgnoreCase(AppState.getInstance().pendingAction)) {
                setCurrentItem(viewPager, NavigationTab.Id.TAB_TOP);
            } else if ("new".equalsIgnoreCase(AppState.getInstance().pendingAction)) {
                setCurrentItem(viewPager, NavigationTab.Id.TAB_NEW);
            } else if ("custom".equalsIgnoreCase(AppState.getInstance().pendingAction)) {
                setCurrentItem(viewPager, NavigationTab.Id.TAB_CUSTOM);
            } else if ("callscreen".equalsIgnoreCase(AppState.getInstance().pendingAction)) {
                setCurrentItem(viewPager, NavigationTab.Id.TAB_CALL_SCREEN);
            }
        } else {
            setCurrentItem(viewPager, NavigationTab.Id.TAB_LOCAL);
        }
        AppState.getInstance().pendingAction = null;
    }

    private void observeStateMessages() {
        // The filter and markConsumed together make each ActiveTab state switch the page only
        // once, even when the stream replays it. The empty error handler stops an error from being
        // rethrown, but that error still ends the subscription.
        Disposable disposable = mainViewModel.getScreenStateStream().filter((ComponentStore state) -> {
            return !state.hasConsumed() && state.has(ActiveTab.class);
        }).subscribe(state -> {
            final ActiveTab activeTab = state.get(ActiveTab.class);
            if (activeTab != null) {
                state.markConsumed();
                setCurrentItem(viewPager, activeTab.tabId);
            }
        }, throwable -> {
        });
        // Because this subscription is added to disposables, onPause disposes it, and onResume
        // subscribes again.
        getDisposables().add(disposable);
    }

    @Override
    public String provideTitle(Context context) {
        return "";
    }

    /**
     * Requires viewPager, so it can only be used after onViewCreated.
     */
    private String tabName() {
        int position = viewPager.getCurrentItem();
        return tabs()[position].tabId.key;
    }

    public void setCurrentItem(ViewPager viewPager, NavigationTab.Id tabId) {

        int tabPosition = NavigationTab.indexOf(tabs(), tabId);
        // A position outside the array's range is ignored, leaving both the page and the icons
        // unchanged.
        if (tabPosition >= 0 && tabPosition < tabs().length) {
            // Jumps without animation; when the page actually changes, ViewPager also calls
            // onPageSelected, which logs a swipe action and notifies the page.
            viewPager.setCurrentItem(tabPosition, false);
            switchAppBarSelectedIcon(tabId);
        }
    }

    /**
     * Only four icons exist: TAB_NEW lights the wallpapers icon, and any other id, such as
     * TAB_CUSTOM, leaves all four inactive.
     */
    private void switchAppBarSelectedIcon(NavigationTab.Id tabId) {
        if (tabId == null) return;
        // When the app bar is disabled, its buttons are hidden, so there is nothing to refresh.
        if (!splitAppBar.enabled) return;
        boolean isHome = NavigationTab.Id.TAB_HOME.equals(tabId);
        boolean isWallpapers = NavigationTab.Id.TAB_NEW.equals(tabId);
        boolean isLocal = NavigationTab.Id.TAB_LOCAL.equals(tabId);
        boolean isRewards = NavigationTab.Id.TAB_REWARDS.equals(tabId);
        btnHome.setImageResource(isHome ? R.drawable.ic_home_active : R.drawable.ic_home_notactive);
        btnWallpapers.setImageResource(isWallpapers ? R.drawable.ic_gallery_active : R.drawable.ic_gallery_notactive);
        btnLocal.setImageResource(isLocal ? R.drawable.ic_local_active : R.drawable.ic_local_notactive);
        btnRewards.setImageResource(isRewards ? R.drawable.ic_daily_active : R.drawable.ic_daily_notactive_available);
    }

    private void setupAppBarBottom(View view) {
        appBar = view.findViewById(R.id.main_appbar_bottom);
        btnCreateCustom = view.findViewById(R.id.main_fab);
        btnHome = view.findViewById(R.id.main_appbar_home);
        btnWallpapers = view.findViewById(R.id.main_appbar_wallpapers);
        btnLocal = view.findViewById(R.id.main_appbar_local);
        btnRewards = view.findViewById(R.id.main_appbar_rewards);
        btnHome.setOnClickListener(v -> {
            setCurrentItem(viewPager, NavigationTab.Id.TAB_HOME);
        });
        btnWallpapers.setOnClickListener(v -> {
            setCurrentItem(viewPager, NavigationTab.Id.TAB_NEW);
        });
        btnLocal.setOnClickListener(v -> {
            setCurrentItem(viewPager, NavigationTab.Id.TAB_LOCAL);
        });
        btnRewards.setOnClickListener(v -> {
            // Rewards does not switch pages here; it emits a ShowScreen state through the shared
            // view model for another observer to handle.
            mainViewModel.emitScreenState(ComponentStore.of(new ShowScreen[]{ShowScreen.REWARDS}));
        });

        btnCreateCustom.setOnClickListener(v -> {
            mainViewModel.navigateTo(Screen.CustomMain);
        });

        // The listeners above stay attached even when the bar and the button are hidden.
        if (!splitAppBar.enabled) {
            appBar.setVisibility(View.GONE);
            btnCreateCustom.setVisibility(View.GONE);
        }
    }

    private NavigationTab[] tabs() {
        // Resolved once and cached, so the adapter, the tab headers and the position lookups all
        // index the same array.
        if (tabs == null) {
            tabs = splitAutocreateWlp.tabs;
            tabs = NavigationTab.CALL_TABS;
        }
        return tabs;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with registerTabListener in onResume so the listener is attached only while the
        // fragment is resumed.
        unregisterTabListener();
        disposeSubscriptions();
    }

    private void registerTabListener() {
        if (this.tabLayout != null) {
            this.tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        }
    }

    private void unregisterTabListener() {

        if (this.tabLayout != null) {

            this.tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CrashReporter.log(TAG, "onResume themeName " + AppState.getInstance().pendingLabel + " selectedTab " + AppState.getInstance().pendingAction);
        registerTabListener();

        // onViewCreated already applied the pending action and cleared it, so this call keeps the
        // current tab unless a new action was set in the meantime.
        handleTabRequest();

        // A new subscription is needed because onPause disposed the previous one.
        observeStateMessages();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // setupAppBarBottom reads splitAppBar and mainViewModel, both set in onCreate.
        setupBottomNavigation(view);
        setupAppBarBottom(view);
        this.tabLayout = view.findViewById(R.id.tab_layout);

        // Headers are created in the order of tabs(), which keeps tab index and pager position
        // aligned.
        for (NavigationTab tab : this.tabs()) {
            TabLayout tabLayout = this.tabLayout;
            TabLayout.Tab tabHeader = tabLayout.newTab();
            tabHeader.setText(getString(tab.titleRes));
            tabLayout.addTab(tabHeader);
        }

        this.tabLayout.setTabTextColors(getResources().getColor(R.color.tabUnselectedColor), getResources().getColor(R.color.white));
        // In TabLayout's constants, mode 0 is MODE_SCROLLABLE and gravity 1 is GRAVITY_CENTER.
        this.tabLayout.setTabMode(0);
        this.tabLayout.setTabGravity(1);
        this.tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // Even when hidden, the tab strip still holds the headers and is kept in step by the page
        // listener below.
        if (splitAppBar.enabled) {
            this.tabLayout.setVisibility(View.GONE);
        }

        this.viewPager = (ViewPager) view.findViewById(R.id.viewPagerFragmentShow);
        // Keeps up to three pages on each side of the current one alive while paging.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(getAdapter());
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout) {
            @Override
            public void onPageSelected(int position) {
                // The super call moves the tab strip's selection and indicator along with the
                // pager.
                super.onPageSelected(position);

                BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.swipeTabs));

                // For a page that already exists, instantiateItem returns that fragment. The cast
                // requires every page fragment to implement IVisible, or it throws
                // ClassCastException.
                IVisible iVisible = (IVisible) getAdapter().instantiateItem(viewPager, position);
                iVisible.onVisible();

                // By now tabs() has filled the field during header creation, so this check passes
                // after onViewCreated.
                if (tabs != null) {
                    NavigationTab navTab = tabs[position];
                    switchAppBarSelectedIcon(navTab.tabId);
                    if (NavigationTab.CALL_SCREEN.equals(navTab)) {
                        fbEvents.logCallScreenGalleryShown();
                    } else if (NavigationTab.CUSTOM_CREATE.equals(navTab)) {
                        fbEvents.logCustomMainShown();

                    }
                }

                // Brings the bottom bar back into view on each page change while it is visible,
                // for example after it was hidden by scrolling.
                if (appBar != null && appBar.getVisibility() == View.VISIBLE)
                    appBar.performShow();
            }
        });
        // Returning false lets the pager still handle the touch for swiping; each finger lift
        // posts a touchNoResult action.
        this.viewPager.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.touchNoResult));
            }
            return false;
        });
        // The first page and its icon are selected first; handleTabRequest below may then switch
        // to the page for the pending action.
        this.viewPager.setCurrentItem(0);
        if (this.tabs != null && tabs.length > 0)
            switchAppBarSelectedIcon(tabs[0].tabId);

        CrashReporter.log(TAG, "onCreateView selectedTab " + AppState.getInstance().pendingAction);
        handleTabRequest();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the same view model instance is shared with the activity and
        // its other fragments.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        fbEvents = new EventLogger(getContext());

        // The same detail action bar config is applied to both detail screens.
        final com.privolor.navigation.ActionBarConfig actionBarConfig = DetailActionConfig.fetch().actionBarConfig;
        com.privolor.navigation.Screen.Detail.setActionBarConfig(actionBarConfig);
        Screen.DetailSingleTheme.setActionBarConfig(actionBarConfig);
        splitAppBar = ShopVariantConfig.load();
        splitAutocreateWlp = CustomMainConfig.load();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Posts a listener whose onChange switches this fragment's page; onDetach posts a no-op
        // replacement after the fragment leaves its activity.
        BusUtils.getBus().post(new OnChangeTabListener() {
            @Override
            public void onChange(ChangeTab tab) {
                setCurrentItem(viewPager, tab.tabId);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusUtils.getBus().post(new OnChangeTabListener() {
            @Override
            public void onChange(ChangeTab tab) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // While registered, the @Subscribe onChange below receives ChangeTab events, that is, only
        // between onStart and onStop.
        BusUtils.getBus().register(this);
    }

    @Override
    public void onStop() {

        BusUtils.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onChange(ChangeTab tab) {
        // Otto wraps a handler's exception and rethrows it from post(), so swallowing it here
        // keeps a failed switch from reaching the code that posted the event.
        try {

            setCurrentItem(viewPager, tab.tabId);
        } catch (Exception e) {
        }
    }

    /**
     * A bus event asking for a tab switch; packageName is optional and is not read in this class.
     */
    public static class ChangeTab {
        public String packageName;
        public NavigationTab.Id tabId;

        public ChangeTab(NavigationTab.Id tabId, String packageName) {
            this.tabId = tabId;
            this.packageName = packageName;
        }

        public ChangeTab(NavigationTab.Id tabId) {
            this.tabId = tabId;
        }
    }

    /**
     * Posted on each tab tap; the package-private constructor means only code in this package
     * creates it.
     */
    public static class SelectedTabPosition {
        public NavigationTab.Id id;

        SelectedTabPosition(NavigationTab.Id id) {
            this.id = id;
        }
    }

    /**
     * Listener for tab change requests posted on the bus.
     */
    public class OnChangeTabListener {
        /**
         * The base method throws, so every instance posted on the bus overrides it.
         */
        public void onChange(ChangeTab tab) {
            throw new RuntimeException("not impl");
        }
    }

    /**
     * One page per NavigationTab; each page's fragment is built by reflection from the tab's
     * fragmentClass.
     */
    private static class MainPagerAdapter extends FragmentStatePagerAdapter {
        private static final String TAG = "MainPagerAdapter";
        private NavigationTab[] tabs;

        MainPagerAdapter(FragmentManager fm, NavigationTab[] tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Fragment getItem(int position) {
            NavigationTab item = tabs[position];
            Fragment fragment;
            try {
                // Needs an accessible no-argument constructor; if instantiation fails, null is
                // returned instead of a fragment.
                fragment = (Fragment) item.fragmentClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                fragment = null;
            } catch (IllegalAccessException e) {
                fragment = null;
            }
            return fragment;
        }
    }

    /**
     * Implemented by page fragments and called from onPageSelected whenever their page becomes the
     * current one.
     */
    public interface IVisible {
        void onVisible();
    }
}
