/*
 * Runs the onboarding home screen, which sends the user to wallpaper, keyboard, caller-theme,
 * more-themes and premium-app screens and shows a native ad and an icon loaded from the config.
 * Button clicks log an event and call MainViewModel, whose LiveData streams drive navigation, the
 * loading overlay and the ad slot. RxJava subscriptions for the config icon and reward UI states
 * are held in one CompositeDisposable; it is disposed in onPause and rebuilt by getDisposables
 * when onResume subscribes again. onResume also handles extras from reward or notification intents
 * once, then strips them. Back presses open a reminder dialog chosen from onboarding prefs or
 * finish the screen.
 */
package com.privolor.livewallpaper.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.formats.NativeAd;
import com.squareup.picasso.Picasso;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.feature.wavenotifications.WaveNotificationDialog;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.livewallpaper.onboarding.callscreen.CallerThemesActivity;
import com.privolor.livewallpaper.onboarding.customization.CustomizationActivity;
import com.privolor.livewallpaper.onboarding.customization.ForgotApplyKeyboardDialog;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaper.onboarding.morethemes.MoreThemesActivity;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaper.onboarding.premiumapp.PremiumAppDetailFragment;
import com.privolor.livewallpaper.onboarding.wallpaper.ForgotApplyWallpaperDialog;
import com.privolor.livewallpaper.onboarding.wallpaper.WallpaperActivity;
import com.privolor.livewallpaper.reward.RewardPremiumUnlockDialog;
import com.privolor.livewallpaper.reward.RewardItem2;
import com.privolor.livewallpaper.reward.RewardsViewModel;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import ly.count.android.sdk.Countly;

public class Main extends AppCompatActivity {

    /**
     * Holds the config and reward-state subscriptions; it is disposed on pause, so code must fetch
     * it through getDisposables rather than reading this field.
     */
    private CompositeDisposable disposables;
    private MainViewModel viewModel;
    private RewardsViewModel rewardsViewModel;
    private AppEventsLogger eventLogger;
    /**
     * Created with the activity on the main thread, so it posts to the main looper;
     * loadingObserver uses it to apply the visibility change on a later message.
     */
    private Handler handler = new Handler();
    private View callScreenButton;
    private TextView setKeyboardButton;
    private TextView setWallpaperButton;
    private View moreThemesButton;
    private View bestThemeButton;
    private ImageView iconView;
    private ViewGroup nativeAdContainer;
    private TextView unlockTimerText;
    private ImageView unlockTimerDoneIcon;

    /**
     * True only when the current intent carries the reward-action key; onResume checks this before
     * the notification extras, so a reward intent wins when both are present.
     */
    private boolean hasRewardActionExtra() {
        Intent intent = getIntent();
        if (intent == null) return false;
        if (!intent.hasExtra("extra_reward_action")) return false;
        return true;
    }

    /**
     * isUnlockTimerEnabled returns false, so each resume hides both timer views; INVISIBLE keeps
     * their layout space, unlike GONE.
     */
    private void updateUnlockTimerVisibility() {
        if (!isUnlockTimerEnabled()) {
            unlockTimerText.setVisibility(View.INVISIBLE);
            unlockTimerDoneIcon.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isUnlockTimerEnabled() {
        return false;
    }

    /**
     * Maps each UserAction the view model emits to a screen, dialog or finish; a null value and
     * any unlisted action do nothing.
     */
    private final Observer<MainViewModel.UserAction> nextActionObserver = next -> {
        if (next == null) {
            return;
        }
        switch (next) {
            case WALLPAPER_DETAIL:
                openWallpaper();
                break;
            case KEYBOARD_DETAIL:
                startActivity(new Intent(this, CustomizationActivity.class));
                break;
            case MORE_THEMES:
                startActivity(new Intent(this, MoreThemesActivity.class));
                break;
            case PREMIUM_APP:
                // Shown as a dialog fragment over this screen, not as a new activity, and logged
                // with the same label that openPremiumApp logs.
                PremiumAppDetailFragment f = new PremiumAppDetailFragment();
                f.show(getSupportFragmentManager(), "WallpaperDetailFragV2");

                Bundle params = new Bundle();
                params.putString("label", "free_premium_keyboard");
                eventLogger.logEvent("buttonClick", params);
                break;
            case EXIT_APP:
                // Disables the buttons, then finishes.
                exitScreen();
                break;

            default:
                break;
        }
    };

    private final Observer<Boolean> loadingObserver = loading -> {
        // A null value counts as not loading, so the overlay is GONE until the view model reports
        // true.
        int visibility = (loading == null || !loading) ? View.GONE : View.VISIBLE;
        LinearLayout loadingView = findViewById(R.id.loadingOverlay);
        // The view is looked up on each change, which needs setContentView to have run first; the
        // change is applied on a later main-loop pass, not inside the LiveData callback.
        handler.post(() -> loadingView.setVisibility(visibility));
    };

    private void initViewModels() {
        // The view models are scoped to this activity, so they survive rotation; the observers use
        // this activity as lifecycle owner, so LiveData calls them only while it is started, which
        // is after bindViews has set the view fields.
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        viewModel.getLoadingState().observe(this, loadingObserver);
        viewModel.getUserActions().observe(this, nextActionObserver);
        viewModel.getAdResult().observe(this, rewardObserver);
        // Loads are started only after the three observers are attached.
        viewModel.loadConfig();
        viewModel.loadAds();
        viewModel.updateState();

        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);
    }

    private void openSetKeyboard() {
        Bundle params = new Bundle();
        params.putString("label", "set_keyboard");
        eventLogger.logEvent("buttonClick", params);
        // Navigation is left to the view model, which answers through the user-actions stream
        // handled by nextActionObserver.
        viewModel.onKeyboardClick();
    }

    private void openCallerThemes() {
        startActivity(new Intent(this, CallerThemesActivity.class));
    }

    private void openMoreThemes() {
        Bundle params = new Bundle();
        params.putString("label", "more_themes");
        eventLogger.logEvent("buttonClick", params);
        viewModel.onMoreThemesClick();
    }

    private void openPremiumApp() {
        Bundle params = new Bundle();
        params.putString("label", "free_premium_keyboard");
        eventLogger.logEvent("buttonClick", params);
        viewModel.onPremiumAppClick();
    }

    private void openSetWallpaper() {
        Bundle params = new Bundle();
        params.putString("label", "set_wallpaper");
        eventLogger.logEvent("buttonClick", params);

        viewModel.onWallpaperClick();
    }

    private void showNotificationPrompt() {
        // The helper is initialised only once per install state reported by isInitDone, so later
        // launches of this screen skip it.
        if (!NotificationHelper.isInitDone(this)) {
            new NotificationHelper().initialize(this);
        }
    }

    private void openWallpaper() {
        startActivity(new Intent(this, WallpaperActivity.class));
    }

    private final Observer<NativeAdHolder2> rewardObserver = new Observer<NativeAdHolder2>() {
        @Override
        public void onChanged(NativeAdHolder2 nativeAdHolder) {
            // A null or empty holder leaves the ad slot as it is; a Facebook ad is preferred when
            // the holder has both kinds.
            if (nativeAdHolder == null) {
                return;
            }
            if (nativeAdHolder.isEmpty) {
                return;
            }
            if (nativeAdHolder.hasFacebookAd()) {
                showFacebookNative(nativeAdHolder.facebookAd);
            } else if (nativeAdHolder.hasAdMobAd()) {
                showAdmobNative(nativeAdHolder.adMobAd);
            }
        }
    };

    private void setupWindowTransition() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // requestFeature has to run before setContentView, which is why onCreate calls
                // this first; if the window rejects it, the exception is swallowed and the screen
                // opens without the slide.
                getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
                getWindow().setEnterTransition(new Slide(Gravity.END));
            }
        } catch (Exception e) {
            //no transition
        }
    }

    private void handleLaunchIntent() {
        if (!hasNotificationExtra())
            return;

        Intent intent = getIntent();
        // When both extras are present, the server notification is handled and the local action is
        // ignored.
        if (intent.hasExtra("extra_notification_data")) {
            processNotificationIntent(intent);
        } else if (intent.hasExtra("extra_local_notification_action")) {
            handleLocalNotification(intent);
        }
    }

    private void handleRewardIntent() {
        if (!hasRewardActionExtra())
            return;

        // Same call that local notification action A makes.
        viewModel.showWallpaperDetail(false);
    }

    private void loadConfig() {
        // Subscribed again on each resume because onPause disposes the previous subscription; a
        // config error falls back to the launcher icon rather than leaving the icon hidden.
        getDisposables().add(
                viewModel.getConfigSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                configResponse -> loadIcon(configResponse),
                                throwable -> showFallbackIcon()
                        ));
    }

    private void observeRewardState() {
        // Only states not yet marked shown pass the filter, and each is marked before acting, so a
        // state replayed to the next subscription after a resume does not reopen the dialog.
        Disposable rewardUiStateSubscription = rewardsViewModel.getUiStates()
                .filter(uiState -> !uiState.shown)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        state -> {
                            state.markShown();

                            if (state.action == null) {
                                return;
                            }

                            switch (state.action) {
                                // Only a full-access unlock opens a dialog; other actions are
                                // consumed silently.
                                case UNLOCKED_FULL_ACCESS:
                                    showRewardDialog();
                                    break;
                                default:
                                    break;
                            }

                        },
                        throwable -> {

                        });

        // The error handler is empty, so a failing stream ends without any effect on the screen.
        getDisposables().add(rewardUiStateSubscription);
    }

    private void initEventLogger() {
        eventLogger = AppEventsLogger.newLogger(this);
    }

    @Override
    public void onBackPressed() {
        // Six flags read from prefs and the installed-keyboard check pick the reminder; the string
        // passed with each dialog is a case label for that dialog, and when every step is done the
        // screen finishes.
        boolean isWaveKeyboardInstalled = KeyboardLauncher.isKeyboardInstalled(this);
        boolean isMainFeatureLw = OnboardingPrefs.isLiveWallpaperFeature(this);

        boolean isSetKeyboardClicked = OnboardingPrefs.isSetKeyboardClicked(this);
        boolean isGetKeyboardClicked = OnboardingPrefs.isGetKeyboardClicked(this);

        boolean isSetWallpaperClicked = OnboardingPrefs.isSetWallpaperClicked(this);
        // An earlier applied wallpaper counts as applying, even if the apply button was never
        // clicked.
        boolean isApplyWallpaperClicked = OnboardingPrefs.isApplyWallpaperClicked(this) || OnboardingPrefs.hasAppliedSomeWlp(this);

        // only if LW App
        if (isMainFeatureLw) {
            // Live-wallpaper flow checks steps in order: set wallpaper, apply wallpaper, set
            // keyboard, install keyboard. For example set and applied wallpaper, keyboard set but
            // not installed gives case "5".
            if (!isSetWallpaperClicked) {
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_DETAIL, "1", true);
            } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "2", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && !isSetKeyboardClicked) {
                showForgotKeyboardDialog(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DETAIL, "3", true);
            } else if (isSetWallpaperClicked && isApplyWallpaperClicked && isSetKeyboardClicked && !isWaveKeyboardInstalled) {
                showForgotKeyboardDialog(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "5", true);
            } else {
                exitScreen();
            }
        } else {
            // only if Keyboard App
            if (!isSetKeyboardClicked) {
                showForgotKeyboardDialog(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DETAIL, "6", true);
            } else if (isSetKeyboardClicked && !isGetKeyboardClicked && !isWaveKeyboardInstalled) {
                // Show reminder for Get Keyboard screen
                showForgotKeyboardDialog(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "7", true);
            } else if (isSetKeyboardClicked && !isGetKeyboardClicked && isWaveKeyboardInstalled && !isSetWallpaperClicked) {
                // Show reminder for Set Wallpaper
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_DETAIL, "8", true);
            } else if (isSetKeyboardClicked && !isGetKeyboardClicked && isWaveKeyboardInstalled && isSetWallpaperClicked && !isApplyWallpaperClicked) {
                // Show reminder for Apply Wallpaper
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "9", true);
            } else if (isSetKeyboardClicked && isGetKeyboardClicked && !isSetWallpaperClicked) {
                // Show reminder for Set Wallpaper button
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_DETAIL, "10", true);
            } else if (isSetKeyboardClicked && isGetKeyboardClicked && isSetWallpaperClicked && !isApplyWallpaperClicked) {
                // Show reminder for Apply Wallpaper button
                showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "11", true);
            } else {
                exitScreen();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initEventLogger();
        // Must come before setContentView; see setupWindowTransition.
        setupWindowTransition();

        setContentView(R.layout.activity_onboarding_main);

        // Runs before bindViews; the observers it attaches only fire once the activity starts.
        initViewModels();

        bindViews(savedInstanceState);

        showNotificationPrompt();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the following onResume reads the new extras instead of the
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (disposables != null) {
            // Disposed rather than cleared, so getDisposables builds a fresh container on the next
            // resume.
            disposables.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadConfig();
        observeRewardState();

        // Each extra is removed after handling so returning to this screen, e.g. from an activity
        // it launched, does not handle it again; reward unlocks are checked only when no extra was
        // present.
        if (hasRewardActionExtra()) {
            handleRewardIntent();
            getIntent().removeExtra("extra_reward_action");
        } else if (hasNotificationExtra()) {
            handleLaunchIntent();
            getIntent().removeExtra("extra_notification_data");
            getIntent().removeExtra("extra_local_notification_action");
        } else {
            checkRewardUnlocks();
        }
        // Runs on every resume, whichever branch above was taken.
        updateUnlockTimerVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Countly calls are skipped until the SDK reports it is initialised; onStop reports before
        // super.onStop runs.
        if (Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().onStop();
        }
        super.onStop();
    }

    private void exitScreen() {
        // Buttons are disabled first so taps while the activity is finishing start nothing.
        disableButtons();
        finish();
    }

    private CompositeDisposable getDisposables() {
        // Builds a new container when none exists or the last one was disposed in onPause; adding
        // to a disposed container would dispose the new subscription at once.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        return disposables;
    }

    private boolean hasNotificationExtra() {
        Intent intent = getIntent();
        if (intent == null) return false;

        return intent.hasExtra("extra_notification_data")
                || intent.hasExtra("extra_local_notification_action");
    }

    private void processNotificationIntent(Intent intent) {
        if (intent == null) return;

        if (!intent.hasExtra("extra_notification_data")) {
            return;
        }

        WaveNotification notification = (WaveNotification)
                intent.getSerializableExtra("extra_notification_data");

        // Track click
        if (eventLogger == null) {
            // The click is still handled without the event log.
            CrashReporter.log(TAG, "processNotificationsIntent - fbLogger null");
        } else {
            Bundle params = NotificationHelper.buildEventBundle("click", notification);
            eventLogger.logEvent("Notification", params);
        }

        // Open dialog
        Bundle args = new Bundle();
        args.putSerializable("extra_notification_data", notification);

        // Screen-type notifications never show the dialog; of the listed actions only more_themes
        // opens a screen, the others and unlisted ones just return.
        if ("app_screen".equals(notification.type)) {
            // open supported screen
            switch (notification.action) {
                case "more_themes":
                    startActivity(new Intent(this, MoreThemesActivity.class));
                    break;
                case "local":
                    break;
                case "custom_theme":
                    break;
                case "new":
                    break;
                case "top":
                    break;
            }

            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Showing a dialog after state is saved throws, so the dialog is skipped and the skip is
        // logged.
        if (isDestroyed() || fm.isStateSaved()) {
            CrashReporter.log(TAG, "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
            return;
        }

        // show dialog
        if (fm.findFragmentByTag("WaveNotificationDialog") == null) {
            WaveNotificationDialog notificationDialog = new WaveNotificationDialog();
            notificationDialog.setArguments(args);
            notificationDialog.show(fm, "WaveNotificationDialog");
        }
    }

    private static final String TAG = "Main";

    private void bindViews(Bundle savedInstanceState) {
        iconView = findViewById(R.id.main_icon);
        callScreenButton = findViewById(R.id.main_call_screen);
        setKeyboardButton = findViewById(R.id.set_keyboard);
        setWallpaperButton = findViewById(R.id.set_wallpaper);
        moreThemesButton = findViewById(R.id.more_themes_parent);
        bestThemeButton = findViewById(R.id.best_theme_parent);
        unlockTimerText = findViewById(R.id.main_unlock_timer);
        unlockTimerDoneIcon = findViewById(R.id.main_unlock_timer_done);
        nativeAdContainer = findViewById(R.id.main_native_ad_button);

        // This view is always hidden on this screen.
        findViewById(R.id.main_testing_cp).setVisibility(View.GONE);

        callScreenButton.setOnClickListener(v -> openCallerThemes());
        setKeyboardButton.setOnClickListener(v -> openSetKeyboard());
        setWallpaperButton.setOnClickListener(v -> openSetWallpaper());
        moreThemesButton.setOnClickListener(v -> openMoreThemes());
        bestThemeButton.setOnClickListener(v -> openPremiumApp());

        // On a fresh launch the icon is cleared so loadIcon fetches it; on recreation it is left,
        // and loadIcon skips loading if hasDrawable finds an image.
        if (savedInstanceState == null) {
            iconView.setImageDrawable(null);
        }
    }

    private void disableButtons() {
        setKeyboardButton.setEnabled(false);
        setWallpaperButton.setEnabled(false);
        moreThemesButton.setEnabled(false);
        bestThemeButton.setEnabled(false);
        callScreenButton.setEnabled(false);
    }

    private void loadIcon(ConfigResponse config) {
        if (iconView == null) return;
        // Resumes reload the config, so this check stops the icon from being fetched again once
        // one is shown.
        if (hasDrawable(iconView)) return;

        // Hidden while loading; onSuccess or showFallbackIcon makes it visible again, so an empty
        // icon name or a failed download shows the launcher icon.
        iconView.setVisibility(View.GONE);
        if (config != null && !StringUtils.isNullOrEmpty(config.icon)) {
            // The URL is the configured base URL followed by "images/" and the icon name, e.g.
            // icon "a.png" gives base + "images/a.png".
            Picasso.get()
                    .load(ServerUrls.getBaseUrl(this) + "images/" + config.icon)
                    .into(iconView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            iconView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            showFallbackIcon();
                        }
                    });
        } else {
            // using default icon
            showFallbackIcon();
        }
    }

    private void showFallbackIcon() {
        iconView.setImageResource(R.drawable.ic_launcher);
        iconView.setVisibility(View.VISIBLE);
    }

    private boolean hasDrawable(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        boolean hasDrawable = d != null;
        // A BitmapDrawable only counts when it actually holds a bitmap; any other non-null
        // drawable counts as present.
        if (hasDrawable && d instanceof BitmapDrawable) {
            hasDrawable = (((BitmapDrawable) d).getBitmap() != null);
        }
        return hasDrawable;
    }

    private void showAdmobNative(NativeAd nativeAd) {
        NativeAdRenderer renderer = new NativeAdRenderer(this);

        // Collapses the max-height view before the AdMob view is shown.
        findViewById(R.id.main_native_max_height).setVisibility(View.GONE);

        ViewGroup container = nativeAdContainer;

        View v = renderer.inflate(nativeAd,
                R.layout.admob_native_home);

        // Old views are removed first so a repeated ad emission replaces the ad instead of
        // stacking a second one.
        container.removeAllViews();
        container.addView(v);
        container.setVisibility(View.VISIBLE);
    }

    private void showFacebookNative(com.facebook.ads.NativeAd facebookNative) {
        NativeAdViewAttributes attribs = new NativeAdViewAttributes()
                .setBackgroundColor(Color.parseColor("#e2f9ff"))
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(Color.BLACK)
                .setButtonColor(Color.parseColor("#4884f9"))
                .setButtonBorderColor(Color.parseColor("#4884f9"))
                .setButtonTextColor(Color.WHITE);
        // Rendered with the fixed HEIGHT_300 template (the smallest this SDK renders a native ad in) into main_native_ad, not into
        // nativeAdContainer.
        View adView = NativeAdView.render(this,
                facebookNative,
                NativeAdView.Type.HEIGHT_300,
                attribs);

        ViewGroup container = findViewById(R.id.main_native_ad);
        // Added without clearing the container, so each Facebook ad emission adds another view.
        container.addView(adView);
    }

    private void handleLocalNotification(Intent intent) {
        // Four known actions, each logged with case A or B; an unknown or missing action does
        // nothing.
        String action = intent.getStringExtra("extra_local_notification_action");

        if ("action_open_set_wallpaper_screen".equals(action)) {
            // Log
            logButtonClick("Notification_Remind_Lw", "A");
            // Open Set Wallpaper screen
            viewModel.showWallpaperDetail(false);
        } else if ("action_open_remind_lw_exit_popup".equals(action)) {
            // Log
            logButtonClick("Notification_Remind_Lw", "B");
            // Show forgot wallpaper dialog
            showForgotWallpaperDialog(ForgotApplyWallpaperDialog.NextScreen.WALLPAPER_APPLY, "B", false);
        } else if ("action_open_set_keyboard_screen".equals(action)) {
            // Log
            logButtonClick("Notification_Remind_Kb", "A");
            // Open Set Keyboard screen
            viewModel.showKeyboardDetail(false);
        } else if ("action_open_remind_kb_exit_popup".equals(action)) {
            // Log
            logButtonClick("Notification_Remind_Kb", "B");
            // Show forgot keyboard dialog
            showForgotKeyboardDialog(ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DOWNLOAD, "B", false);
        }
    }

    private void showForgotKeyboardDialog(
            ForgotApplyKeyboardDialog.NextScreen nextScreen,
            String reminderCase,
            boolean exitOnCloseButtonClick) {

        DialogFragment forgotKeyboardDialog = ForgotApplyKeyboardDialog.newInstance(
                nextScreen,
                reminderCase,
                exitOnCloseButtonClick
        );
        // Showing after state is saved throws IllegalStateException; it is logged and the dialog
        // is not shown.
        try {
            forgotKeyboardDialog.show(getSupportFragmentManager(), "ForgotApplyKeyboard");
        } catch (IllegalStateException e) {
            CrashReporter.logException(e);
        }
    }

    private void showForgotWallpaperDialog(
            ForgotApplyWallpaperDialog.NextScreen nextScreen,
            String reminderCase,
            boolean exitOnCloseButtonClick) {

        // The paired wallpaper name comes from prefs; note this factory takes the reminder case
        // last, unlike the keyboard one.
        DialogFragment forgotWallpaperDialog = ForgotApplyWallpaperDialog.newInstance(
                OnboardingPrefs.getPairedWallpaperShortname(this),
                nextScreen,
                exitOnCloseButtonClick,
                reminderCase
        );

        forgotWallpaperDialog.show(getSupportFragmentManager(), "ForgotApplyWallpaper");
    }

    private void checkRewardUnlocks() {
        List<RewardItem2> rewards = rewardsViewModel.getRewards();
        // Null or empty lists are ignored.
        if (rewards == null || rewards.isEmpty()) return;

        for (RewardItem2 reward : rewards) {
            // Called once per unlocked premium reward, so two such rewards call setUnlockedState
            // twice.
            if (reward.unlocked && reward.premium) {
                rewardsViewModel.setUnlockedState();
            }
        }
    }

    private void logButtonClick(String eventName, String reminderCase) {
        // Log
        try {
            Bundle params = new Bundle();
            params.putString("action", "click");
            params.putString("case", reminderCase);
            params.putString("type", OnboardingPrefs.getMainFeature(getApplicationContext()));
            eventLogger.logEvent(eventName, params);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void showRewardDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns silently after state is saved; the tag check keeps one unlock dialog at a time.
        if (fm.isStateSaved()) return;

        if (fm.findFragmentByTag("RewardPremiumUnlockDlg") == null) {
            DialogFragment dialog = new RewardPremiumUnlockDialog();
            dialog.show(getSupportFragmentManager(), "RewardPremiumUnlockDlg");
        }
    }
}
