/*
 * Hosts the app's main UI and drives it from MainViewModel's streams. Every startup state goes
 * through render, which updates the loading screen each time and otherwise acts once per flag,
 * guarded by boolean fields, so flags repeated in later states do nothing. Activities started for
 * a result (caller offer, onboarding, the system wallpaper picker) report back to the view model
 * through onActivityResult. Intent extras that arrive before the main tabs wait in pendingIntent
 * and are handled when the tabs first appear. Otto bus handlers turn screen, drawer, toolbar,
 * purchase and apply events into navigation, view-model calls and toolbar changes.
 */
package com.privolor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.WallpaperStore;
import com.privolor.caller.CallAnimationPromoDialog;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.config.BooleanToggleConfig;
import com.privolor.feature.config.DailyRewardDialogConfig;
import com.privolor.feature.invite.InviteFriendsFragment;
import com.privolor.feature.my_data.MyDataFragment;
import com.privolor.feature.premium.PremiumOfferFragment;
import com.privolor.feature.premium.PremiumOfferProVersion;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.ActiveTab;
import com.privolor.feature.state.components.ShowScreen;
import com.privolor.feature.subscription.SubscriptionOfferFragment;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.feature.wavenotifications.WaveNotificationDialog;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintView;
import com.privolor.ftue.HintViewModel;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaper.onboarding.Main;
import com.privolor.livewallpaper.onboarding.OnboardingAdsLoader;
import com.privolor.livewallpaper.onboarding.morethemes.MoreThemesActivity;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperApplyHelper;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionBarConfig;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.Screen;
import com.privolor.navigation.ScreenLayer;
import com.privolor.navigation.events.ActionBarEvent;
import com.privolor.navigation.events.BackButtonEvent;
import com.privolor.navigation.events.DrawerItemSelectedEvent;
import com.privolor.navigation.events.DrawerLockEvent;
import com.privolor.navigation.events.DrawerLockStateEvent;
import com.privolor.navigation.events.TitleChangedEvent;
import com.privolor.split.AdStateMachine;
import com.privolor.ad.AdManager;
import com.privolor.ui.DrawerItem;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.dialogs.AboutDialog;
import com.privolor.ui.dialogs.CreditsDialog;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.view.GemHeaderView;
import com.privolor.ui.widget.FeedbackDialogs;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.Preconditions;
import com.privolor.utils.StringUtils;
import com.privolor.wallpaper.premium.SubscriptionPlansFragmentDialog;

import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.Serializable;

/**
 * The launcher. Runs MainViewModel's startup (consent, config, billing, startup ad, offers) behind
 * the loading screen, then shows the main tabs or the screen the startup chose, and hosts every
 * screen of the FragmentStackManager. Bus events from the screens (navigation, action bar, drawer,
 * purchases, wallpaper apply) are handled here while the activity is started.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request codes for this activity's own launches. onActivityResult tells them apart from the
     * picker codes 1234 and 4321.
     */
    private static final int REQUEST_CALLER_OFFER = 301;
    private static final int REQUEST_ONBOARDING = 302;

    private MainViewModel viewModel;
    private HintViewModel hintViewModel;
    private HintView hintView;
    /**
     * Holds every Rx subscription made in onCreate. All are disposed together in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept so render does not open a second consent dialog and onDestroy can dismiss an open one.
     */
    private AlertDialog gdprDialog;
    /** Title of the screen on top, put back by restoreToolbarTitle. */
    private String screenTitle;
    /** The intent whose extras wait for the main tabs. */
    private Intent pendingIntent;
    /** The wallpaper handed to the system picker, announced when the picker returns OK. */
    private LiveWallpaper applyingWallpaper;
    /** The first UI state after a configuration change is the replayed last one: no actions. */
    private boolean restoring;
    /**
     * Decides whether intent extras are handled at once or deferred to pendingIntent.
     */
    private boolean mainTabsShown;
    private Screen shownScreen;
    /**
     * These one-shot guards for render belong to this activity instance only. mainTabsShown
     * differs: onCreate rebuilds it from the fragments.
     */
    private boolean startupAdShown;
    private boolean callerOfferShown;
    private boolean customOfferShown;
    private boolean openCustomAfterStartup;
    private boolean onboardingShown;

    /**
     * Runs inside BaseActivity.onCreate, before it checks the loading overlay: showing the overlay
     * here makes BaseActivity wait for it (waitingForOverlay).
     */
    @Override
    protected void onSetupDone() {
        fragmentStack = new FragmentStackManager(this, getSupportFragmentManager());
        showLoadingOverlay2(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ApkStatusListener relaunches the app with this extra to close it.
        if (getIntent().getBooleanExtra("close_activity", false)) {
            // finish alone does not stop onCreate. The return skips the view model and the
            // subscriptions of an activity that is closing.
            finish();
            return;
        }
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        hintViewModel = ViewModelProviders.of(this).get(HintViewModel.class);
        hintView = findViewById(R.id.hint_view);
        // The MAIN layer's container already holds a fragment after a recreation that followed the
        // tabs being shown, so the pager is not navigated to again.
        mainTabsShown = getSupportFragmentManager().findFragmentById(ScreenLayer.MAIN.getContainerId()) != null;
        // Only a fresh start keeps the launch intent. After a recreation its extras are not
        // processed again, though onNewIntent can still set a new one.
        if (savedInstanceState == null) {
            pendingIntent = getIntent();
        }
        navigationDrawer.mDrawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
        findViewById(R.id.gem_bar_daily_group).setOnClickListener(v -> openDailyReward());
        findViewById(R.id.gem_bar_invite_group).setOnClickListener(v -> openInviteFriends());
        // Retry hides its own button and reruns the whole startup. render shows the button again
        // if the new run asks for it.
        findViewById(R.id.loading_retry).setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            viewModel.start(this);
        });

        // A view model kept over a configuration change has run its startup already; a new one
        // (first launch, or after the process was killed) starts it.
        restoring = getLastNonConfigurationInstance() != null;
        if (!restoring) {
            viewModel.start(this);
        }
        // Subscribed for the whole life of the activity: a state missed while another activity
        // is on top (startup ad, caller offer) would leave the startup waiting.
        disposables.add(viewModel.getUiStateStream().subscribe(this::render, throwable -> {
        }));
        // Each emitted boolean shows or hides the daily badge on the gem header.
        disposables.add(viewModel.getDailyRewardStream().observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    GemHeaderView gemHeader = findViewById(R.id.gem_header);
                    // Posted, so it runs after the header's attach, which hides the badges.
                    gemHeader.post(() -> gemHeader.setDailyBadgeVisible(show));
                }, throwable -> {
                }));
        // Only a screen state that is not yet consumed and carries ShowScreen acts. It is marked
        // consumed before it opens anything, so the same state object delivered again opens
        // nothing. Any ShowScreen other than REWARDS opens the invite screen.
        disposables.add(viewModel.getScreenStateStream().filter(state -> !state.hasConsumed() && state.has(ShowScreen.class))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
                    ShowScreen showScreen = state.get(ShowScreen.class);
                    state.markConsumed();
                    if (ShowScreen.REWARDS.equals(showScreen)) {
                        openDailyReward();
                    } else {
                        openInviteFriends();
                    }
                }, throwable -> {
                }));
        // The hint that HintViewModel picks for the screen on top. A tap on the hinted view's copy
        // completes the hint and taps the real view; a tap beside it dismisses it.
        disposables.add(hintViewModel.getUiStates().observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
            if (HintViewModel.UiState.VISIBLE.equals(state)) {
                hintView.showHint(hintViewModel.getCurrentHint());
            } else if (HintViewModel.UiState.CLICKED.equals(state)) {
                hintView.showHintOnViewId(hintViewModel.getShownHint().targetViewId);
            } else {
                hintView.hideHint(null);
            }
        }, throwable -> {
        }));
        disposables.add(hintView.getUiEventStream().subscribe(event -> {
            if (HintView.UiEvent.CLICK_INSIDE.equals(event)) {
                hintViewModel.completeCurrentHint();
            } else {
                hintViewModel.dismissCurrentHint();
            }
        }, throwable -> {
        }));
        // The subscription plans read the purchases once, so they are reloaded when these arrive.
        viewModel.getPurchasesLiveData().observe(this, details -> {
            Fragment plans = getSupportFragmentManager().findFragmentByTag("SubscriptionPlans");
            if (plans != null && plans.getView() != null) {
                ((SubscriptionPlansFragmentDialog) plans).loadPlans();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, which onNewIntent does not do
        // by itself.
        setIntent(intent);
        if (intent.getBooleanExtra("close_activity", false)) {
            finish();
        } else if (mainTabsShown) {
            handleIntentExtras(intent);
        } else {
            pendingIntent = intent;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewModel != null) {
            // viewModel is null when onCreate returned early for close_activity.
            viewModel.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops late states and events from reaching a destroyed activity.
        disposables.dispose();
        if (gdprDialog != null && gdprDialog.isShowing()) {
            gdprDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // An open drawer takes Back first. Only with the drawer closed does the stack manager
        // decide.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // Consumed means a screen handled Back. Exit closes the activity without popping anything.
        switch (fragmentStack.onBackPressed()) {
            case Consumed:
                return;
            case Exit:
                finish();
                return;
            default:
                // Pops fragments that are no Screen (my data, invite), or leaves the app.
                super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CALLER_OFFER) {
            // The caller offer's result code is ignored. Closing it in any way lets the startup go
            // on.
            viewModel.onFullscreenAdClosed();
        } else if (requestCode == REQUEST_ONBOARDING) {
            // Onboarding counts as complete however it was left, Back included.
            AppPreferences.setOnboardingComplete(this, true);
            viewModel.onOnboardingDismissed();
        } else if ((requestCode == 1234 || requestCode == 4321) && resultCode == RESULT_OK && applyingWallpaper != null) {
            // 1234 and 4321: the system picker started by WallpaperApplyHelper. The wallpaper is
            // announced at once if the main pager is on top, else when it comes back. The service
            // now set is recorded, as WallpaperActivity does, so the next theme goes to the other.
            WallpaperPrefs.setValue(this, "wallpaper_set", requestCode == 1234 ? "default" : "alternate");
            viewModel.setPendingWallpaper(applyingWallpaper);
            // Cleared, so a later picker result without a new apply announces nothing.
            applyingWallpaper = null;
            viewModel.onScreenChanged(fragmentStack.getTopScreen());
            showHintFor(fragmentStack.getTopScreen());
        }
    }

    /**
     * Draws one merged startup state. The loading screen follows every state; the rest acts once
     * per flag (the merger repeats some flags in later states).
     */
    private void render(MainViewModel.MainUiState state) {
        ((ProgressBar) findViewById(R.id.loading_progress)).setProgress(state.progress);
        ((TextView) findViewById(R.id.loading_message)).setText(state.isError ? state.errorMessage : getString(R.string.loading));
        findViewById(R.id.loading_retry).setVisibility(state.showRetryButton ? View.VISIBLE : View.GONE);
        // The overlay stays up until the startup is complete and hideOnComplete is set. For
        // example, a complete state with hideOnComplete false keeps the overlay shown.
        showLoadingOverlay2(!(state.isComplete() && state.hideOnComplete));

        // GDPRHelper.checkConsent waits for the answer, so the startup goes on only after it.
        if (state.showGdpr && !state.gdprComplete && (gdprDialog == null || !gdprDialog.isShowing())) {
            // The isShowing check stops a state repeated while the dialog is up from opening a
            // second one. Because the dialog is not cancelable, only a button press ends it.
            gdprDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.gdpr_consent_title)
                    .setMessage(R.string.gdpr_consent_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.gdpr_consent_accept, (dialog, which) -> {
                        // Accept passes false and the non-personalized button passes true. Both
                        // then call acceptGdpr.
                        viewModel.setGdprConsent(false);
                        viewModel.acceptGdpr();
                    })
                    .setNegativeButton(R.string.gdpr_consent_non_personalized, (dialog, which) -> {
                        viewModel.setGdprConsent(true);
                        viewModel.acceptGdpr();
                    })
                    .show();
        }
        // Each offer's state goes in by enum name, so showOffer can compare it with "SHOW" and
        // "CLOSED" without knowing the enum types. A null state does nothing.
        showOffer(state.showSubscribeOffer == null ? null : state.showSubscribeOffer.name(),
                SubscriptionOfferFragment.class, "SubscriptionOffer");
        showOffer(state.showPremiumOffer == null ? null : state.showPremiumOffer.name(),
                PremiumOfferFragment.class, "PremiumOffer");
        showOffer(state.proPremiumOfferState == null ? null : state.proPremiumOfferState.name(),
                PremiumOfferProVersion.class, "PremiumOfferProVersion");
        // The dialog is found by tag, so while it stays added, later states with the same flag add
        // nothing.
        if (state.showSubscriptionPlans && getSupportFragmentManager().findFragmentByTag("SubscriptionPlans") == null) {
            showDialog(new SubscriptionPlansFragmentDialog(), "SubscriptionPlans");
        }
        // The state replayed after a configuration change has had its actions already.
        if (restoring) {
            restoring = false;
            return;
        }
        // The view model waited for the same ad that BooleanToggleConfig picks here.
        if (state.showFullscreenNativeAd && !startupAdShown) {
            // The guard is set before showing, so the ad is shown at most once. setSplashDismissed
            // reaches the view model before the ad appears.
            startupAdShown = true;
            viewModel.setSplashDismissed();
            if (BooleanToggleConfig.load().enabled) {
                OnboardingAdsLoader.getInstance().getStartupAd().showInterstitial();
            } else {
                OnboardingAdsLoader.getInstance().getNativeFullscreenAd().show();
            }
        }
        // The startup waits until the offer is closed (onActivityResult).
        if (state.showCallerOffer && !callerOfferShown) {
            callerOfferShown = true;
            startActivityForResult(new Intent(this, CallAnimationPromoDialog.class), REQUEST_CALLER_OFFER);
        }
        // The custom creator is offered over the main tabs once the startup is done.
        if (state.showCustomOffer && !customOfferShown) {
            customOfferShown = true;
            // Remembered until the main tabs appear, because the custom screen opens over them.
            // onNativeAdClosed lets the startup move on.
            openCustomAfterStartup = true;
            viewModel.onNativeAdClosed();
        }
        if (state.showOnboarding && !onboardingShown) {
            // The onboarding result (REQUEST_ONBOARDING) later marks it complete and tells the
            // view model.
            onboardingShown = true;
            startActivityForResult(new Intent(this, Main.class), REQUEST_ONBOARDING);
        }
        if (state.showMainTabs && !mainTabsShown) {
            // Runs once per activity: it opens the pager, runs the startup checks, fetches the
            // referrer, then handles the extras waiting in pendingIntent. That field is null after
            // a recreation, and handleIntentExtras ignores null.
            mainTabsShown = true;
            navigateTo(new NavigationRequest(Screen.MainPager));
            onStartupChecks();
            viewModel.fetchInstallReferrer();
            handleIntentExtras(pendingIntent);
            pendingIntent = null;
            // Opened after the pager, so the custom screen lands on top of it.
            if (openCustomAfterStartup) {
                openCustomAfterStartup = false;
                navigateTo(new NavigationRequest(Screen.CustomMain));
            }
        }
        // Compared with the last screen navigated to, so a screen repeated in later states opens
        // only once. A null screen changes nothing.
        if (state.screen != null && !state.screen.equals(shownScreen)) {
            shownScreen = state.screen;
            navigateTo(new NavigationRequest(state.screen));
        }
        if (state.applyWallpaperAfterSubscribe != null) {
            // Applied through the same handler as a posted ActionOptions, with the package name as
            // its title.
            on(new ActionOptions(state.applyWallpaperAfterSubscribe));
        }
    }

    /**
     * An offer state SHOW adds the offer over everything (the loading screen included), CLOSED
     * removes it.
     */
    private void showOffer(String offerState, Class<? extends Fragment> offerClass, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // SHOW with the offer already there, CLOSED with none there, and any other state string
        // all do nothing.
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        if ("SHOW".equals(offerState) && shown == null) {
            try {
                // Now, not later: the merger repeats SHOW in the next states, which may arrive
                // before a queued add has run and would each add the offer again.
                fragmentManager.beginTransaction().add(android.R.id.content, offerClass.newInstance(), tag).commitNowAllowingStateLoss();
            } catch (Exception e) {
                // newInstance needs a public no-argument constructor. Any failure crashes the
                // activity with the cause wrapped.
                throw new RuntimeException(e);
            }
        } else if ("CLOSED".equals(offerState) && shown != null) {
            // Removed at once for the same reason as the add, so a repeated CLOSED finds nothing
            // left to remove.
            fragmentManager.beginTransaction().remove(shown).commitNowAllowingStateLoss();
        }
    }

    private void showDialog(DialogFragment dialog, String tag) {
        // commitAllowingStateLoss lets the add go ahead even after onSaveInstanceState, where a
        // plain commit would throw.
        getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Fragments that are no Screen go on the CONTENT layer's back stack, so Back pops them.
     */
    private void showTopFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(ScreenLayer.CONTENT.getContainerId(), fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    private void showTab(NavigationTab.Id tabId) {
        // Switches tabs only by emitting an ActiveTab screen state through the view model.
        viewModel.emitScreenState(ComponentStore.of(new ActiveTab(tabId)));
    }

    /**
     * The extras of the notifications, the after-call screen and the reward dialogs. Runs once
     * the main tabs are shown.
     */
    private void handleIntentExtras(Intent intent) {
        // Null when render passes a pendingIntent that was never set (after a recreation) or was
        // already cleared.
        if (intent == null) {
            return;
        }
        // The extras are checked independently, so one intent can trigger several actions. For
        // example, a claimed reward plus the discount flag opens the reward dialog and the New
        // tab.
        if (intent.getBooleanExtra("extra_reward_notification_click", false)) {
            EventLogger.logNotification(this, "Daily_Reward", "click");
        }
        if (intent.getBooleanExtra("extra_claim_reward", false) || intent.getBooleanExtra("extra_reward_after_call", false)) {
            openDailyReward();
        }
        if (intent.getBooleanExtra("go_to_caller_themes", false)) {
            navigateTo(new NavigationRequest(Screen.CallerThemesGallery));
        }
        // The discounted wallpapers are in the New tab.
        if (intent.getBooleanExtra("extra_enable_24_hours_discount", false)) {
            showTab(NavigationTab.Id.TAB_NEW);
        }
        if (intent.getBooleanExtra("extra_autocreated_wlps_ready", false)) {
            navigateTo(new NavigationRequest(Screen.CustomWizardStart));
        }
        // ProxyReceiver: the theme of the day.
        String shortname = intent.getStringExtra("shortname");
        // Any non-empty shortname opens its detail screen with the theme-of-the-day source and
        // "notification" as the origin.
        if (StringUtils.isNotEmpty(shortname)) {
            ThemeActions.openThemeDetailScreen(this, shortname, BaseDetailFragment.DetailSource.THEME_OF_THE_DAY, 0, "notification", false);
        }
        Serializable data = intent.getSerializableExtra("extra_notification_data");
        // instanceof also rules out null and any other serializable type.
        if (data instanceof WaveNotification) {
            openNotification((WaveNotification) data);
        }
    }

    /**
     * An app_screen notification opens its screen; a discounted wallpaper opens the rewarded
     * theme; any other type shows the notification dialog, as the onboarding Main does.
     */
    private void openNotification(WaveNotification notification) {
        // Logged before the branch, so every click is counted whatever follows.
        AppEventsLogger.newLogger(this).logEvent("Notification", NotificationHelper.buildEventBundle("click", notification));
        // A null action becomes "", because a switch on a null string throws. "" matches no case,
        // so an app_screen notification then does nothing more.
        String action = notification.action == null ? "" : notification.action;
        if (WaveNotification.TYPE_SCREEN_APP.equals(notification.type)) {
            switch (action) {
                case WaveNotification.ACTION_OPEN_NEW:
                    showTab(NavigationTab.Id.TAB_NEW);
                    break;
                case WaveNotification.ACTION_OPEN_TOP:
                    showTab(NavigationTab.Id.TAB_TOP);
                    break;
                case WaveNotification.ACTION_OPEN_LOCAL:
                    showTab(NavigationTab.Id.TAB_LOCAL);
                    break;
                case WaveNotification.ACTION_OPEN_CUSTOM_THEME:
                case WaveNotification.ACTION_OPEN_CUSTOM_LIVEWALLPAPER:
                    navigateTo(new NavigationRequest(Screen.CustomMain));
                    break;
                case WaveNotification.ACTION_OPEN_CALL_ANIMATIONS:
                    navigateTo(new NavigationRequest(Screen.CallerThemesGallery));
                    break;
                case WaveNotification.ACTION_OPEN_MORE_THEMES:
                    startActivity(new Intent(this, MoreThemesActivity.class));
                    break;
                case WaveNotification.ACTION_OPEN_APP_INVITE:
                    openInviteFriends();
                    break;
            }
        } else if (WaveNotification.ACTION_OPEN_THEME_WITH_DISCOUNT.equals(action)) {
            String shortname = RewardUtils.getRewardedShortname(this);
            // With no rewarded theme stored, the New tab is shown instead.
            if (StringUtils.isNotEmpty(shortname)) {
                ThemeActions.openThemeDetailScreen(this, shortname, BaseDetailFragment.DetailSource.NEW, 0, "notification", false);
            } else {
                showTab(NavigationTab.Id.TAB_NEW);
            }
        } else if (getSupportFragmentManager().findFragmentByTag("WaveNotificationDialog") == null) {
            WaveNotificationDialog dialog = new WaveNotificationDialog();
            Bundle args = new Bundle();
            args.putSerializable("extra_notification_data", notification);
            dialog.setArguments(args);
            showDialog(dialog, "WaveNotificationDialog");
        }
    }

    public void openDailyReward() {
        // Skipped when the dialog is already up, or after onSaveInstanceState, when a fragment
        // transaction would throw. The reward type is read from DailyRewardDialogConfig each time
        // the dialog opens.
        if (getSupportFragmentManager().findFragmentByTag("RewardParentDialog") == null
                && !getSupportFragmentManager().isStateSaved()) {
            ThemeActions.showRewardDialog(getSupportFragmentManager(), DailyRewardDialogConfig.fetch().rewardType);
        }
    }

    private void openInviteFriends() {
        showTopFragment(new InviteFriendsFragment(), "InviteFriendsFragment");
    }

    public void setToolbarTitle(String title) {
        // An empty or null title hides the title area rather than showing a blank one.
        getSupportActionBar().setDisplayShowTitleEnabled(StringUtils.isNotEmpty(title));
        getSupportActionBar().setTitle(title);
    }

    public void restoreToolbarTitle() {
        // Reapplies the last title received by the TitleChangedEvent handler.
        setToolbarTitle(screenTitle);
    }

    @Subscribe
    public void on(NavigationRequest request) {
        navigateTo(request);
    }

    /**
     * A screen posted on its own. Its callback, if any (ThemeActions.openMainShop), learns
     * whether the screen was opened.
     */
    @Subscribe
    public void on(Screen screen) {
        boolean shown = fragmentStack.displayScreen(screen, isFinishing());
        FinishCallback<Boolean> callback = screen.getCallback();
        if (callback != null) {
            // The callback is cleared before it runs, so posting the same Screen again does not
            // call it a second time.
            screen.setCallback(null);
            callback.finish(shown);
        }
    }

    /**
     * Posted by the screens after each change; without a screen it closes the top screen, as Back
     * does (the parallax layer gallery then hands its image to the editor below it).
     */
    @Subscribe
    public void on(FragmentStackManager.ScreenChangeEvent event) {
        if (event.screen == null) {
            fragmentStack.onBackPressed();
        } else {
            viewModel.onScreenChanged(event.screen);
            showHintFor(event.screen);
        }
    }

    /**
     * Posted when gems arrive (GemManager, the chests) and by screens with a hint of their own.
     */
    @Subscribe
    public void on(Hint hint) {
        // The hint is picked again for the current top screen, whatever the posted hint holds.
        showHintFor(fragmentStack.getTopScreen());
    }

    private void showHintFor(Screen screen) {
        hintViewModel.setCurrentHint(hintViewModel.getHintForScreen(screen));
    }

    @Subscribe
    public void on(BuySkuEvent event) {
        // Only SUBS maps to "subs"; INAPP and a null type both map to "inapp".
        viewModel.launchPurchase(event.sku, BuySkuEvent.SkuType.SUBS.equals(event.type) ? "subs" : "inapp");
    }

    /**
     * options.title is the package name of the wallpaper to apply, as in WallpaperActivity.
     */
    @Subscribe
    public void on(ActionOptions options) {
        LiveWallpaper wallpaper = WallpaperStore.getInstance(this).findWallpaper(options.title);
        // When the store does not know the package yet, the installed list is refreshed and the
        // lookup is tried once more. If it is still missing, Preconditions.check fails with the
        // package name in its message.
        if (wallpaper == null) {
            InstalledWallpaperRepository.getInstance().refreshInstalled("on apply package");
            wallpaper = WallpaperStore.getInstance(this).findWallpaper(options.title);
        }
        Preconditions.check(wallpaper != null, "did not find wallpaper with packageName " + options.title);
        // Remembered for onActivityResult, which announces it only if the picker returns OK.
        applyingWallpaper = wallpaper;
        WallpaperApplyHelper.applyWallpaper(this, wallpaper);
    }

    /**
     * position indexes DrawerItem.visibleItems.
     */
    @Subscribe
    public void on(DrawerItemSelectedEvent event) {
        // Items are compared by identity with the DrawerItem constants. An unmatched item does
        // nothing.
        DrawerItem item = DrawerItem.getItem(event.position);
        if (item == DrawerItem.callScreenItem) {
            navigateTo(new NavigationRequest(Screen.CallerThemesGallery));
        } else if (item == DrawerItem.facebookItem) {
            ThemeActions.openFacebookPage(this);
        } else if (item == DrawerItem.rateUsItem) {
            ThemeActions.showRateUsDialog(this);
        } else if (item == DrawerItem.feedbackItem) {
            // Goes through the same handler as a posted DialogOptions.
            on(new FeedbackDialogs.DialogOptions());
        } else if (item == DrawerItem.creditsItem) {
            primaryDialog = new CreditsDialog(this);
            primaryDialog.show();
        } else if (item == DrawerItem.aboutItem) {
            secondaryDialog = new AboutDialog(this);
            secondaryDialog.show();
        } else if (item == DrawerItem.myDataItem) {
            showTopFragment(new MyDataFragment(), "MyDataFragment");
        }
    }

    /**
     * The feedback form (drawer, or a low rating in RateUsDialog). The Doorbell app id and key
     * are the same placeholders as in ReportContentActivity.
     */
    @Subscribe
    public void on(FeedbackDialogs.DialogOptions options) {
        FeedbackDialogs.showFeedbackDialog(this, 0, "YOUR_DOORBELL_API_KEY", null);
    }

    @Subscribe
    public void on(TitleChangedEvent event) {
        // Stored first, so restoreToolbarTitle can put it back later.
        screenTitle = event.title;
        setToolbarTitle(event.title);
    }

    /**
     * The drawer indicator shows only in DRAWER mode; otherwise the toggle shows the up arrow.
     */
    @Subscribe
    public void on(ActionBarEvent event) {
        ActionBarConfig config = event.config;
        // Any mode other than DRAWER turns the drawer indicator off, which shows the up arrow set
        // in onCreate.
        navigationDrawer.setDrawerIndicatorEnabled(ActionBarConfig.NavigationMode.DRAWER.equals(config.getNavigationMode()));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, config.getTitleColor()));
    }

    @Subscribe
    public void on(BackButtonEvent event) {
        // A shown back button means no drawer indicator, and the other way round.
        navigationDrawer.setDrawerIndicatorEnabled(!event.show);
    }

    @Subscribe
    public void on(DrawerLockEvent event) {
        navigationDrawer.setLocked(event.locked);
    }

    /**
     * Handled exactly like DrawerLockEvent.
     */
    @Subscribe
    public void on(DrawerLockStateEvent event) {
        navigationDrawer.setLocked(event.locked);
    }

    /**
     * Asks whether an ad may be shown on a theme cover click (Config.DETAIL_SKIP_TO_STORE).
     */
    @Subscribe
    public void on(BooleanHolder holder) {
        // The answer goes back at once through the holder's callback. It comes from the ad state
        // machine, given whether an interstitial is loaded.
        holder.value.finish(adStateMachine.canShowAd(AdStateMachine.Event.OnCoverClick, AdManager.getInstance().hasInterstitialLoaded()));
    }

    /**
     * Posted by the shop and subscription screens; MainViewModel.launchPurchase runs the
     * purchase.
     */
    public static class BuySkuEvent {
        public final String sku;
        public final SkuType type;

        public BuySkuEvent(String sku, SkuType type) {
            this.sku = sku;
            this.type = type;
        }

        public enum SkuType {
            INAPP, SUBS
        }
    }
}
