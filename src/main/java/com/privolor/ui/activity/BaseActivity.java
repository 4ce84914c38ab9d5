/*
 * Base screen activity that builds the shared chrome and services in onCreate: toolbar, navigation
 * drawer, ads, analytics, fonts and remote config. It records each lifecycle step in AppState and
 * stays registered on the event bus from onStart to onStop. Activity results are queued in a local
 * list and posted on the bus at the end of onResume, after a ResumeEvent. Subclasses customize it
 * through getLayoutResId, shouldSetUpDrawer, onNetworkConnected and onSetupDone, which onCreate
 * calls in that order, and through onConfigLoaded, which runs when the remote config arrives. A
 * loading overlay can be swapped in for the app bar.
 */
package com.privolor.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.plus.PlusOneButton;
import com.privolor.action.ActionStack;
import com.privolor.ad.AdCallback;
import com.privolor.ad.AdManager;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.analytics.AnalyticsManager;
import com.privolor.app.AppState;
import com.privolor.config.AppConfig;
import com.privolor.data.BundleMap;
import com.privolor.data.ConfigManager;
import com.privolor.data.ConfigResponse;
import com.privolor.feature.Config;
import com.privolor.ftue.Hint;
import com.privolor.helper.FontLoader;
import com.privolor.helper.NetworkUtils;
import com.privolor.iap.GemManager;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.Screen;
import com.privolor.navigation.events.ActivityResultEvent;
import com.privolor.navigation.events.TitleChangedEvent;
import com.privolor.social.FacebookLikeHelper;
import com.privolor.social.FacebookShare;
import com.privolor.split.AdStateMachine;
import com.privolor.split.tests.GlobalSplit;
import com.privolor.statistics.UserActivity;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.dialogs.AboutDialog;
import com.privolor.ui.dialogs.CreditsDialog;
import com.privolor.ui.fragment.BaseFragmentDrawer;
import com.privolor.ui.interfaces.ProgressListener;
import com.privolor.ui.overrides.RobotoSpan;
import com.privolor.update.UpdateCardView;
import com.privolor.update.UpdateHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 基类
 */
public class BaseActivity extends AppCompatActivity implements ProgressListener, AdCallback {

    protected FacebookShare facebookShare;
    public Handler uiHandler;
    protected ViewGroup toolbarParent;
    protected FragmentStackManager fragmentStack;
    protected FacebookLikeHelper socialShare;
    protected ViewGroup loadingOverlay;
    protected DownloadPackageService.DownloadStateHandler downloadStateHandler;
    protected Toolbar toolbar;
    protected SharedPreferences preferences;
    protected ActionStack actionStack;
    /**
     * This is not a bus. It is a list of events held until the next onResume, when each one is
     * posted to the real bus and the list is cleared.
     */
    protected List<Object> eventBus;
    protected AdStateMachine adStateMachine;
    protected BaseFragmentDrawer navigationDrawer;
    /**
     * Set from the ads flag in updateFacebookAdsState and cleared on the next onResume.
     */
    protected boolean loadAdsOnResume;
    protected boolean firstOpenTracked = false;
    protected AboutDialog secondaryDialog;
    protected CreditsDialog primaryDialog;
    protected ViewGroup appBarContainer;

    protected CallbackManager callbackManager;

    /**
     * True while a loading overlay shown during setup is waiting to be dismissed; cleared when
     * showLoadingOverlay2(false) runs.
     */
    protected boolean waitingForOverlay;
    protected PlusOneButton plusOneButton;

    /**
     * Runs when the config request succeeds. It sets the ClickTryKeyboard hint's message argument
     * to the keyboard reward gem amount.
     */
    protected void onConfigLoaded(ConfigResponse config) {
        Hint.ClickTryKeyboard.withMessageArg(GemManager.getKeyboardRewardGems(this));


    }

    /**
     * The overlay and the app chrome exclude each other. Showing the overlay hides the app bar,
     * its container and the toolbar parent. The plus-one row appears only when the overlay is
     * hidden and the Google plus-one flag is on. This relies on appBarContainer and toolbarParent
     * from onCreate, so it must not run earlier.
     */
    public void showLoadingOverlay2(boolean show) {
        loadingOverlay = (ViewGroup) findViewById(R.id.loadingScreen);
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        LinearLayout appBar = (LinearLayout) findViewById(R.id.container_app_bar);
        appBar.setVisibility(show ? View.GONE : View.VISIBLE);
        LinearLayout oneplus = (LinearLayout) findViewById(R.id.plusOneLinearLayout);
        oneplus.setVisibility(!show && Config.SDK_SOCIAL_ONEPLUS_GOOGLE.isEnabled() ? View.VISIBLE : View.GONE);
        appBarContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        toolbarParent.setVisibility(show ? View.GONE : View.VISIBLE);

        if (!show) {
            clearPendingOverlay();
        }
    }

    protected void updateFacebookAdsState() {
        if (Config.ADS.isEnabled()) {
            // With ads off, this method leaves loadAdsOnResume unchanged.
            loadAdsOnResume = Config.ADS_FACEBOOK_DISABLED_DURING_THEME_SWITCH.isEnabled();
            String message = "adsFacebook ADS_FACEBOOK_DISABLED_DURING_THEME_SWITCH " + Config.ADS_FACEBOOK_DISABLED_DURING_THEME_SWITCH.isEnabled() +
                    " AdManager.isSetup " + AdManager.getInstance().isAdFreeFlag() + " loadAdsOnResume " + loadAdsOnResume;
        }
    }

    public boolean isLoadingOverlayShown() {
        // loadingOverlay is only looked up in showLoadingOverlay2, so this returns false until
        // that method has run once.
        return loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE;
    }

    public boolean isUpdateCardShown() {
        return UpdateCardView.isCardShowing(this);
    }

    /**
     * Runs an update check only when the update card is not already on screen. It then runs the
     * next queued action if an action stack exists.
     */
    protected void onStartupChecks() {

        if (!isUpdateCardShown()) {
            UpdateHelper.checkForUpdate(this, true);
        }

        if (actionStack != null) {
            actionStack.runNext();
        }
    }

    /**
     * 返回
     */

    protected View.OnClickListener navigateUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateBack();
        }
    };

    /**
     * Always returns true, so the home menu item counts as handled even with no fragment stack or
     * a failed navigation. Failures are logged, not thrown.
     */
    protected boolean navigateBack() {
        try {
            if (fragmentStack != null) {
                fragmentStack.onNavigateUp();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return true;
    }

    public void closeAllDialogs() {
        // The drawer is closed through a bus command rather than a direct call. Each dialog is
        // dismissed only if it exists and is showing.
        BusUtils.getBus().post(BaseFragmentDrawer.DrawerCommand.CLOSE);

        if (primaryDialog != null && primaryDialog.isShowing()) {
            primaryDialog.dismiss();
        }
        if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.dismiss();
        }

        hideActionBarTitle();
    }

    protected void clearPendingOverlay() {
        if (waitingForOverlay) {
            waitingForOverlay = false;
        }
    }

    protected void hideActionBarTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's callback manager gets the result first. The result event is then queued
        // rather than posted, and reaches subscribers at the end of the next onResume.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        eventBus.add(new ActivityResultEvent(resultCode, requestCode, data));
    }

    public static class ActivityResultData {
        Intent intent;
        int resultCode;
    }

    public static class BooleanHolder {
        public BooleanHolder(FinishCallback<Boolean> waitingCallback) {
            this.value = waitingCallback;
        }

        FinishCallback<Boolean> value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UserActivity.getInstance(this).getSessionCounter().incrementCooldown();
        CrashReporter.log("BaseActivity", "onCreate() sessionCount " + AppState.getInstance().count);

        // The pending-event list is created before anything can queue into it.
        eventBus = new ArrayList<>();

        UserActivity.getInstance(this).recordLastActive();

        GlobalSplit.selectGroup(this);
        setContentView(getLayoutResId());


        // These lookups need the layout that setContentView inflated just above.
        appBarContainer = (ViewGroup) findViewById(R.id.container_app_bar);//toobar 的配置
        toolbarParent = (ViewGroup) findViewById(R.id.main_toolbar_parent);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar becomes the support action bar here, and the next two calls act on it.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        hideActionBarTitle();

        // Null if the layout lacks this fragment. setUpDrawer calls into it, so a layout without
        // the drawer needs shouldSetUpDrawer to return false.
        navigationDrawer = (BaseFragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

        if (shouldSetUpDrawer()) {
            setUpDrawer(false);
        }

        new BundleMap();
        new RobotoSpan(this);

        AppState.getInstance().activityState = AppState.ActivityState.Created;
        // Bound to the looper of the thread running onCreate, which for an activity is the main
        // thread.
        uiHandler = new Handler(Looper.myLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        AdManager.getInstance().init(this);

        // onNetworkConnected runs before callbackManager, analytics, fonts and the ad state
        // machine are set up, so overrides cannot rely on them.
        if (NetworkUtils.isNetworkConnected(this)) {
            onNetworkConnected();
        }
        callbackManager = CallbackManager.Factory.create();

        AnalyticsManager.init(this);

        FontLoader.initRegularTypeface(getAssets());

        updateFacebookAdsState();

        adStateMachine = new AdStateMachine(this, AdStateMachine.State.CoverClickLoop);

        // Subclass hook, called after all the base setup above.
        onSetupDone();

        // True only if onSetupDone already showed the overlay through showLoadingOverlay2, since
        // loadingOverlay is null before that.
        if (isLoadingOverlayShown()) {
            waitingForOverlay = true;
        }

        // Remote config loads asynchronously. Only success is acted on; data and HTTP errors are
        // ignored.
        ConfigManager.getResponse(this, new ConfigManager.Callback() {
            @Override
            public void onSuccess(ConfigResponse response) {
                onConfigLoaded(response);
            }

            @Override
            public void onDataError() {

            }

            @Override
            public void onHttpError() {

            }
        });

    }

    @Override
    protected void onDestroy() {

        // Ads are torn down before super.onDestroy runs.
        AdManager.getInstance().destroy();
        super.onDestroy();

        if (fragmentStack != null) {
            fragmentStack.unregister();
        }
        // Marking the activity Destroyed makes SoftKeyboardManager ignore later state changes.
        AppState.getInstance().activityState = AppState.ActivityState.Destroyed;

        // Each helper is unregistered only if it was created.
        if (facebookShare != null) {
            facebookShare.unregister();
        }
        if (socialShare != null) {
            socialShare.unregister();
        }

        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return navigateBack();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppState.getInstance().activityState = AppState.ActivityState.Paused;

    }

    protected void onSetupDone() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppState.getInstance().activityState = AppState.ActivityState.Resumed;

        if (loadAdsOnResume) {

            loadAdsOnResume = false;
        }

        if (Config.SDK_SOCIAL_ONEPLUS_GOOGLE.isEnabled()) {
            // Looked up on every resume. The button starts hidden until showPlusOneButton(true) or
            // onProgress reveals it.
            plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
            plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.privolor.keyboard", 6041);

            showPlusOneButton(false);
        }

        if (Config.SHARE_FACEBOOK_THEME_ON_CLOSE.isEnabled()) {
            facebookShare = new FacebookShare(this);
        }
        if (Config.LIKE_FACEBOOK_PAGE_ON_CLOSE.isEnabled()) {
            socialShare = new FacebookLikeHelper(this);
        }
        // An install date of 0 means none has been recorded. The first resume then records it and
        // logs the first-open event, and firstOpenTracked keeps this instance from repeating that.
        if (!firstOpenTracked && UserActivity.getInstance(this).getInstallDateMs() == 0) {
            firstOpenTracked = true;
            UserActivity.getInstance(this).recordInstallDate();
            AnalyticsEvent.logWithActionAndLabel("WaveFirstOpen", ((AppConfig.DateKey) null).getDayKey(), null);
        }

        // Stores the current version code as the first installed version, but only while 0 is
        // stored.
        if (UserActivity.getInstance(this).getFirstInstallVersion() == 0) {
            UserActivity.getInstance(this).setFirstInstallVersion(UserActivity.getInstance(this).getVersionCode());
        }

        // ResumeEvent goes out before the queued activity results are replayed.
        BusUtils.getBus().post(new ResumeEvent());

        UserActivity.getInstance(this).sendDailyActive();

        // Replays the events queued by onActivityResult in arrival order, then empties the list so
        // none is posted twice.
        if (eventBus != null) {
            for (Object event : eventBus) {
                BusUtils.getBus().post(event);
            }
            eventBus.clear();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from here until onStop, which undoes it.
        BusUtils.register(this);
    }

    @Override
    protected void onStop() {
        BusUtils.unregister(this);
        super.onStop();
    }

    protected void onNetworkConnected() {

    }



    protected void onNavigationEvent2(TitleChangedEvent event) {

    }

    /**
     * Needs navigationDrawer and toolbar from onCreate; the drawer is unlocked once it is set up.
     */
    public void setUpDrawer(boolean shiftForUnlockButton) {
        navigationDrawer.setUp(this, R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar, navigateUpListener, shiftForUnlockButton);

        navigationDrawer.setLocked(false);
    }

    protected boolean shouldSetUpDrawer() {
        return true;
    }


    /**
     * The layout inflated in onCreate. A subclass that returns another id must still provide the
     * views that onCreate looks up.
     */
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    protected void navigateTo(NavigationRequest request) {

        // Screen and bundle come from the request, so a request built without arguments passes a
        // null bundle.
        fragmentStack.displayScreen(request.getScreen(), request.getBundle(), isFinishing());

        if (Screen.MainPager.equals(request.getScreen())) {
            if (waitingForOverlay) {
                isLoadingOverlayShown();
            }
        }

    }

    protected void showPlusOneButton(boolean show) {
        // Showing also requires the plus-one flag, so show(true) with the flag off still hides the
        // button. Before the button is looked up, this does nothing.
        show = show && Config.SDK_SOCIAL_ONEPLUS_GOOGLE.isEnabled();

        if (plusOneButton != null) {
            plusOneButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onProgress(int defaultTab) {
        if (Config.SDK_SOCIAL_ONEPLUS_GOOGLE.isEnabled()) {
            if (plusOneButton != null && plusOneButton.getVisibility() != defaultTab) {
                showPlusOneButton(defaultTab == View.VISIBLE);
            }
        }
    }

    /**
     * The ad callbacks are empty defaults for subclasses to override.
     */
    @Override
    public void onAdLoading(AdType type, String where, String networkName) {

    }

    @Override
    public void onAdLoaded(AdType type, String where, String networkName) {

    }

    @Override
    public void onAdFailed(AdType type, String where, int msg, String param) {

    }

    @Override
    public void onAdShown(AdType type, String where, String networkName) {

    }

    @Override
    public void onAdDisplayed(AdType type, String where, String networkName) {

    }

    @Override
    public void onAdClicked(AdType type, String where, String networkName, int position, boolean isEnd) {

    }

    @Override
    public void onAdClosed(AdType type, String where, String networkName) {
    }


    public static class ActionOptions {

        public String title;
        public boolean visible;
        public boolean enabled;

        /**
         * Sets only the title. visible and enabled stay false, the same defaults the builder gives
         * when their setters are not called.
         */
        public ActionOptions(String title) {
            this.title = title;
        }

        private ActionOptions(ActionOptionsBuilder builder) {
            title = builder.title;
            visible = builder.visible;
            enabled = builder.enabled;
        }

        public static ActionOptionsBuilder builder() {
            return new ActionOptionsBuilder();
        }

        public static final class ActionOptionsBuilder {
            private String title;
            private boolean visible;
            private boolean enabled;

            private ActionOptionsBuilder() {
            }

            public ActionOptionsBuilder setTitle(String val) {
                title = val;
                return this;
            }

            public ActionOptionsBuilder setVisible(boolean val) {
                visible = val;
                return this;
            }

            public ActionOptionsBuilder setEnabled(boolean val) {
                enabled = val;
                return this;
            }

            public ActionOptions build() {
                return new ActionOptions(this);
            }
        }
    }


    /**
     * Marker posted on the bus at every onResume.
     */
    public static class ResumeEvent {

    }
}
