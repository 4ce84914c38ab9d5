/*
 * Shows a reminder dialog that plays a preview video of a wallpaper and offers an apply or detail
 * button and a close button. The apply button picks one path: report a detail result, apply an
 * already downloaded wallpaper, open the main pager's local tab, or download the package with a
 * progress bar and apply it when unpacking succeeds. Close and back, when exitOnDismiss is set,
 * only report an exit to the activity-scoped MainViewModel and ForgotApplyWallpaperViewModel
 * without dismissing; otherwise they close the dialog. Arguments are read in onCreateView before
 * the preview and views are set up, since both depend on them. Each dismissal posts a ConfigValue
 * with the download flag and short name on the event bus.
 */
package com.privolor.livewallpaper.onboarding.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.app.ThemeFileUtils;
import com.privolor.config.model.ConfigValue;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.helper.NavigationTab;
import com.privolor.livewallpaper.notifications.local.LocalNotifications;
import com.privolor.livewallpaper.onboarding.MainViewModel;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.Screen;
import com.privolor.ui.ThemeActions;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

public class ForgotApplyWallpaperDialog extends DialogFragment {

    /**
     * Decides where the apply button leads: WALLPAPER_DETAIL only reports a detail result,
     * WALLPAPER_APPLY_EFFECTS opens the main pager when the wallpaper is already present, and
     * WALLPAPER_APPLY applies it.
     */
    public enum NextScreen {
        WALLPAPER_APPLY,
        WALLPAPER_APPLY_EFFECTS,
        WALLPAPER_DETAIL
    }

    private TextView downloadingThemeText;
    private TextView percentageText;
    private ProgressBar progressBar;
    private View downloadParent;
    private TextView applyButton;
    private View closeButton;

    private AppEventsLogger eventsLogger;
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;

    private MainViewModel mainViewModel;
    private ForgotApplyWallpaperViewModel forgotViewModel;

    private String shortName;
    private NextScreen nextScreen = NextScreen.WALLPAPER_APPLY;
    /**
     * Defaults to true when the argument is absent; it turns close and back into exit reports.
     */
    private boolean exitOnDismiss = true;
    private boolean downloadComplete = false;
    /**
     * Sent as the "case" parameter of every logged event; empty unless given.
     */
    private String eventParamCase = "";

    private final View.OnClickListener applyClickListener = v -> {
        // Checks run in order: detail mode, then no wallpaper, then whether it is downloaded. With
        // WALLPAPER_APPLY and shortName "none" the dialog only reports a detail result and closes;
        // with a name not yet downloaded, startDownload runs and its success applies the wallpaper
        // whatever nextScreen is.
        logEvent("Popup_Exit", "click_apply");

        if (NextScreen.WALLPAPER_DETAIL.equals(nextScreen)) {
            //we don't want to really apply anything! Just show details
            exitDialog();
            return;
        }

        if (isNoWallpaper()) {
            exitDialog();
            return;
        }

        if (WallpaperApplyHelper.isWallpaperDownloaded(getContext(), shortName)) {
            if (NextScreen.WALLPAPER_APPLY_EFFECTS.equals(nextScreen)) {
                openMainPage();
            } else {
                applyWallpaper();
            }
        } else {
            startDownload();
        }

    };


    private final View.OnClickListener closeClickListener = v -> {
        // When shown as a dialog with exitOnDismiss set, this listener only reports an exit;
        // otherwise a shown dialog is dismissed.
        if (getShowsDialog() && exitOnDismiss) {
            // The dialog stays open here; the exit goes to both view models and may adjust
            // notifications. When the fragment is embedded rather than shown as a dialog, a click
            // does nothing.
            mainViewModel.onExitClick();
            forgotViewModel.emitExit();
            scheduleLocalNotification();
        } else if (getShowsDialog()) {
            dismiss();
        }
    };

    /**
     * INVISIBLE keeps the buttons' space in the layout while the download runs, unlike the GONE
     * used for the progress area.
     */
    private void hideControls() {
        applyButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the theme package name template with shortName; used only for the tab-change event in
     * openMainPage.
     */
    private String getThemePackageName(String shortName) {
        return getString(R.string.theme_packagename_template, shortName);
    }


    private boolean isNoWallpaper() {
        // An empty name or "none" counts as no wallpaper.
        return StringUtils.isEmpty(shortName) || "none".equals(shortName);
    }

    private String getVideoPreviewUrl() {
        //a default video is used when no wallpaper is set
        if (StringUtils.isEmpty(shortName)) {
            return ServerUrls.getBaseUrl(getContext()) + "videos/defaultlivewallpaper.mp4";
        }

        // For "abc" this gives the base URL followed by "videos/abc.mp4".
        return ServerUrls.getBaseUrl(getContext()) + "videos/" + shortName + ".mp4";
    }

    /**
     * Returned unchanged as the second argument of ExoPlayerFragment.newInstance.
     */
    private String getImagePreviewUrl() {
        return "wallpaper";
    }

    /**
     * Reports WALLPAPER_DETAIL before dismissing and clears MainViewModel's exit-dialog flag; when
     * embedded, nothing is dismissed.
     */
    private void exitDialog() {
        forgotViewModel.emitDetail();
        mainViewModel.setExitDialogShown(false);
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both view models are scoped to the activity, so the activity and its other fragments
        // share these instances and see the results emitted here.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        forgotViewModel = ViewModelProviders.of(getActivity()).get(ForgotApplyWallpaperViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom Dialog is needed to intercept back: with exitOnDismiss it reports an exit like
        // the close button and the dialog stays; otherwise the default back handling cancels it.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (exitOnDismiss) {
                    mainViewModel.onExitClick();
                    forgotViewModel.emitExit();
                    scheduleLocalNotification();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View v = inflater.inflate(R.layout.dialog_wallpaper_forgot_apply, container, false);
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }

        // Initialise dialog params
        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString("shortname");
            if (args.containsKey("next_screen")) {
                // containsKey is true even when the stored value is null, which newInstance
                // allows; a null nextScreen then fails every equals check and behaves like
                // WALLPAPER_APPLY.
                nextScreen = (NextScreen) args.getSerializable("next_screen");
            }
            exitOnDismiss = args.getBoolean("exit_on_dismiss", true);
            eventParamCase = args.getString("event_param_case", "");
        }

        // Built after the arguments are read because the video URL depends on shortName; replace
        // with a tag keeps a single preview in the video container.
        ExoPlayerFragment fragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.wallpaper_forgot_video, fragment, ExoPlayerFragment.class.getSimpleName());
        transaction.commit();
        // Needs nextScreen, so it also follows the argument parsing.
        initViews(v);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal; downloadComplete is true only after zip_success in this
        // dialog's own download.
        BusUtils.getBus().post(new ConfigValue(downloadComplete, shortName));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with the buttons shown and the progress area removed, then logs the show event.
        showControls();
        hideDownloadParent();
        logEvent("Popup_Exit", "show");
    }

    private void scheduleLocalNotification() {
        // Acts only when the config's fourthFlag is set and the discount-notification flag is
        // still false: it dismisses local notifications and sets the flag, so later calls do
        // nothing until the flag is cleared.
        if (OnboardingSplitConfig.fetch().fourthFlag) {
            if (!NotificationHelper.shouldShowDiscountNotification(getContext())) {
                LocalNotifications localNotifications = new LocalNotifications();
                localNotifications.dismiss(getContext());
                NotificationHelper.setShouldShowDiscountNotification(getContext(), true);
            }
        }
    }


    /**
     * Every key is written, so onCreateView finds next_screen even when the value passed is null.
     */
    public static ForgotApplyWallpaperDialog newInstance(String shortName, NextScreen nextScreen, boolean exitOnDismiss, String eventParam) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        args.putSerializable("next_screen", nextScreen);
        args.putBoolean("exit_on_dismiss", exitOnDismiss);
        args.putString("event_param_case", eventParam);

        ForgotApplyWallpaperDialog wallpaperDialog = new ForgotApplyWallpaperDialog();
        wallpaperDialog.setArguments(args);
        return wallpaperDialog;
    }

    private void initViews(View view) {
        boolean isDetail = NextScreen.WALLPAPER_DETAIL.equals(nextScreen);
        applyButton = view.findViewById(R.id.wallpaper_forgot_btn_apply);
        // Detail mode changes both the button label and, unless thirdFlag overrides it, the
        // message.
        applyButton.setText(isDetail ? R.string.remind_lw_btn_detail : R.string.remind_lw_btn_apply);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = view.findViewById(R.id.wallpaper_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);

        downloadParent = view.findViewById(R.id.wallpaper_forgot_download_parent);
        progressBar = view.findViewById(R.id.progress_bar);
        downloadingThemeText = view.findViewById(R.id.downloadingTheme);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        downloadingThemeText.setTypeface(tf);
        percentageText = view.findViewById(R.id.percentage);
        TextView messageView = view.findViewById(R.id.wallpaper_forgot_text);
        String message = isDetail ? getString(R.string.remind_lw_message_detail) : getString(R.string.remind_lw_message_apply);
        // With thirdFlag set, the same message is shown in every mode.
        String value3 = OnboardingSplitConfig.fetch().thirdFlag ? getString(R.string.remind_lw_message_apply_your_first) : message;
        messageView.setText("       " + value3);
    }

    private void showControls() {
        applyButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void hideDownloadParent() {
        downloadParent.setVisibility(View.GONE);
    }

    /**
     * Cached after the first non-empty read from OnboardingPrefs; an empty result is looked up
     * again on the next call.
     */
    private String wallpaperType = "";

    private String getWallpaperType() {
        if (StringUtils.isEmpty(wallpaperType)) {
            wallpaperType = OnboardingPrefs.getMainFeature(getContext());
        }
        return wallpaperType;
    }

    private void showProgress() {
        downloadParent.setVisibility(View.VISIBLE);
    }

    /**
     * For 42 the bar is set to 42 and the text to "42%".
     */
    private void updateProgress(int progress) {
        String n = progress + "%";
        progressBar.setProgress(progress);
        percentageText.setText(n);
    }

    /**
     * Restores the buttons and hides the progress before applying; applyWallpaper is skipped when
     * the activity is gone or destroyed, since it uses the activity.
     */
    private void onDownloadFinished() {
        downloadingThemeText.setText(R.string.download_complete);
        showControls();
        hideDownloadParent();
        logEvent("Popup_Exit", "show_preview");
        Activity activity = getActivity();
        boolean activityOk = activity != null && !activity.isDestroyed();
        if (activityOk) {
            applyWallpaper();
        }
    }

    private void startDownload() {
        // Buttons are hidden and the progress shown first, so the apply button cannot be pressed
        // again while the download runs.
        hideControls();
        showProgress();

        final Context context = getContext();
        // "abc" gives "com.privolor.livewallpaper.abc", used both to track the download and to start
        // it.
        String packageName = "com.privolor.livewallpaper." + shortName;

        // The handler is reused while non-null; the failure cases below set it to null so a retry
        // from the apply button registers a new one.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(context, packageName, result -> {
                String downloadStatus = result.getString("package_status");
                result.getBoolean("package_duplicate", false);

                switch (downloadStatus) {
                    case "download_started":
                        break;
                    case "download_progress":
                        int progress = result.getInt("package_progress");
                        updateProgress(progress);
                        break;
                    case "download_success":
                        break;
                    case "no_download":
                        // Both failure statuses bring the buttons back and hide the progress so
                        // the user can try again or close.
                        showControls();
                        hideDownloadParent();
                        downloadStateHandler.unregister(context);
                        downloadStateHandler = null;
                        break;
                    case "download_error":
                        showControls();
                        hideDownloadParent();
                        downloadStateHandler.unregister(context);
                        downloadStateHandler = null;
                        break;
                    case "zip_success":
                        // The flag is set before onDownloadFinished, which can dismiss the dialog
                        // and so trigger onDismiss; the value posted there is then already true.
                        updateProgress(100);
                        downloadComplete = true;
                        onDownloadFinished();
                        downloadStateHandler.unregister(context);
                        break;
                }
            });
        }

        // Uses the prefixed package name, the live-wallpaper server URL with "res/", and the
        // downloadedThemes directory as destination.
        DownloadPackageService.doStartDownload(context, packageName,
                ServerUrls.getLiveWallpaperUrl(context) + "res/",
                ThemeFileUtils.getFilesSubdir(context, "downloadedThemes/").getAbsolutePath(), null);
    }

    /**
     * dismissAllowingStateLoss is used because this can run from the download callback after the
     * activity's state was saved, where dismiss would throw; the wallpaper is applied after
     * dismissing.
     */
    private void applyWallpaper() {
        OnboardingPrefs.setExitApplyLwClicked(getActivity());
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        }
        WallpaperApplyHelper.applyWallpaperByName(getActivity(), shortName);
    }

    /**
     * Records the apply click, navigates to the main pager and asks it through the bus to open the
     * local tab at this theme's package name.
     */
    private void openMainPage() {
        OnboardingPrefs.setExitApplyLwClicked(getActivity());
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        }
        ThemeActions.navigateTo(Screen.MainPager);
        BusUtils.getBus().post(new MainPageFragment.ChangeTab(NavigationTab.Id.TAB_LOCAL, getThemePackageName(shortName)));
    }

    /**
     * Each event carries the wallpaper type, action and case; failures go to CrashReporter instead
     * of propagating.
     */
    private void logEvent(final String eventName, final String action) {
        try {
            Bundle params = new Bundle();
            params.putString("type", getWallpaperType());
            params.putString("action", action);
            params.putString("case", eventParamCase);
            getEventsLogger(getContext()).logEvent(eventName, params);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    private AppEventsLogger getEventsLogger(Context context) {
        if (eventsLogger == null) {
            eventsLogger = AppEventsLogger.newLogger(context);
        }
        return eventsLogger;
    }


}
