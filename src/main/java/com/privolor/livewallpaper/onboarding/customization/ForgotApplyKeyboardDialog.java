/*
 * Shows a reminder pop-up, with a video preview of the chosen keyboard theme, for when the
 * downloaded theme has not been applied yet. Arguments set by newInstance choose the next screen,
 * the logged case value and whether closing means exiting. The apply button either routes to the
 * keyboard detail screen through the activity-scoped MainViewModel and
 * ForgotApplyKeyboardViewModel, or opens the keyboard's store listing. Close and back either
 * dismiss the pop-up or signal an exit through the same view models, and show and apply clicks are
 * logged as Popup_Exit events.
 */
package com.privolor.livewallpaper.onboarding.customization;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.livewallpaper.onboarding.MainViewModel;
import com.privolor.livewallpaper.onboarding.launcher.KeyboardLauncher;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.fragment.ExoPlayerFragment;
import com.privolor.utils.StringUtils;

/**
 * Pop up displayed if the user didn't apply the downloaded KBT yet.
 */
public class ForgotApplyKeyboardDialog extends DialogFragment {

    private static final String PARAM_NEXT_SCREEN = "next_screen";
    private static final String PARAM_EVENT_PARAM_CASE = "event_param_case";
    private static final String PARAM_EXIT_ON_DISMISS = "exit_on_dismiss";

    private AppEventsLogger logger;
    private TextView applyButton;
    private View closeButton;
    private MainViewModel mainViewModel;
    private ForgotApplyKeyboardViewModel forgotViewModel;

    /**
     * These defaults apply when the dialog is created without arguments: detail screen, exit on
     * dismiss, and an empty case value.
     */
    private ForgotApplyKeyboardDialog.NextScreen nextScreen = ForgotApplyKeyboardDialog.NextScreen.KEYBOARD_DETAIL;
    private boolean exitOnDismiss = true;
    private String eventCase = "";
    private String eventType = "";

    /**
     * Gets BUTTON_POSITIVE after a detail apply and BUTTON_NEGATIVE on close; as a BehaviorSubject
     * it hands the latest value to late subscribers.
     */
    private io.reactivex.subjects.BehaviorSubject<Integer> resultSubject;

    /**
     * Shows different content based on this enum
     */
    public enum NextScreen {
        KEYBOARD_DETAIL, KEYBOARD_DOWNLOAD
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to the activity, so the activity and other fragments that
        // request them from it get these same instances and see the events emitted here.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        forgotViewModel = ViewModelProviders.of(getActivity()).get(ForgotApplyKeyboardViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With exitOnDismiss set, back does not dismiss: it reports an exit on both view models
        // and leaves the host to react. Otherwise back behaves normally.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (exitOnDismiss) {
                    mainViewModel.onExitClick();
                    forgotViewModel.emitExit();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_keyboard_forgot_apply, container);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        // Arguments are read here, before onViewCreated calls bindViews, so the labels match the
        // chosen screen.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_NEXT_SCREEN)) {
                // A null value stored under this key makes nextScreen null, which bindViews and
                // the apply handler treat as the download case because
                // KEYBOARD_DETAIL.equals(null) is false.
                nextScreen = (NextScreen) args.getSerializable(PARAM_NEXT_SCREEN);
            }
            eventCase = args.getString(PARAM_EVENT_PARAM_CASE, "");
            exitOnDismiss = args.getBoolean(PARAM_EXIT_ON_DISMISS, true);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preview player is nested through the child fragment manager, so it is destroyed
        // together with this dialog.
        ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstance(getVideoPreviewUrl(), getImagePreviewUrl());
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.keyboard_forgot_video, playerFragment, "ExoPlayerFragment");
        fragmentTransaction.commit();

        bindViews(view);

        // This event is logged every time the view is created, including after recreation.
        logEvent14("Popup_Exit", "show");
    }

    private String getImagePreviewUrl() {
        return "preview_img";
    }

    private String getVideoPreviewUrl() {

        String shortname = OnboardingPrefs.getKeyboardThemeShortname(getContext());
        // Example: shortname "neon" gives base URL + "videos/neon.mp4"; an empty shortname falls
        // back to the default keyboard video.
        if (StringUtils.isEmpty(shortname)) {
            return ServerUrls.getBaseUrl(getContext()) + "videos/defaultwavekeyboard.mp4";
        } else {
            return ServerUrls.getBaseUrl(getContext()) + "videos/" + shortname + ".mp4";
        }
    }

    public static ForgotApplyKeyboardDialog newInstance(NextScreen nextScreen, String eventCase, boolean exitOnDismiss) {
        Bundle args = new Bundle();
        // The values are kept in fragment arguments so they survive the fragment being recreated.
        args.putSerializable(PARAM_NEXT_SCREEN, nextScreen);
        args.putString(PARAM_EVENT_PARAM_CASE, eventCase);
        args.putBoolean(PARAM_EXIT_ON_DISMISS, exitOnDismiss);

        ForgotApplyKeyboardDialog fragment = new ForgotApplyKeyboardDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {

        boolean openDetail = NextScreen.KEYBOARD_DETAIL.equals(nextScreen);

        applyButton = (TextView) view.findViewById(R.id.keyboard_forgot_btn_apply);
        applyButton.setText(openDetail ? R.string.remind_kb_btn_detail : R.string.remind_kb_btn_download);
        applyButton.setOnClickListener(applyClickListener);

        closeButton = view.findViewById(R.id.keyboard_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);

        TextView text = (TextView) view.findViewById(R.id.keyboard_forgot_text);
        text.setText("       " + getString(openDetail ? R.string.remind_kb_message_detail : R.string.remind_kb_message_download));
    }

    private io.reactivex.subjects.BehaviorSubject<Integer> getResultSubject() {
        if (resultSubject == null) {
            resultSubject = io.reactivex.subjects.BehaviorSubject.create();
        }
        return resultSubject;
    }

    private final View.OnClickListener applyClickListener = view -> {

        logEvent14("Popup_Exit", "click_apply");

        // Detail path: the shared view models are notified and the positive result is pushed
        // before the dialog closes.
        if (NextScreen.KEYBOARD_DETAIL.equals(nextScreen)) {
            forgotViewModel.emitKeyboardDetail();
            mainViewModel.showKeyboardDetail(false);
            getResultSubject().onNext(DialogInterface.BUTTON_POSITIVE);
            if (getShowsDialog()) {
                dismiss();
            }
        } else {
            // Download path: the click is recorded in prefs and the keyboard app's store page is
            // opened with a referrer built from KeyboardLauncher.getThemeName. No result is pushed
            // and no view model event is emitted.
            OnboardingPrefs.setGetKeyboardClicked(getContext());
            KeyboardLauncher.openUrl(getContext(),
                    "market://details?id=com.privolor.keyboard&referrer=utm_source%3D" + KeyboardLauncher.getThemeName(getContext()) + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard");
            if (getShowsDialog()) {
                dismiss();
            }
        }
    };

    private final View.OnClickListener closeClickListener = view -> {
        // A result is always pushed. The dialog only exits when it is shown as a dialog with
        // exitOnDismiss set; otherwise close dismisses it.
        getResultSubject().onNext(DialogInterface.BUTTON_NEGATIVE);
        // In the exit case the dialog is not dismissed here; the host reacts to the exit events.
        if (getShowsDialog() && exitOnDismiss) {
            forgotViewModel.emitExit();
            mainViewModel.onExitClick();
        } else if (getShowsDialog()) {
            dismiss();
        }
    };

    private String getEventType() {

        // The main feature is looked up once and cached; an empty result is looked up again on the
        // next call.
        if (StringUtils.isEmpty(eventType)) {
            eventType = OnboardingPrefs.getMainFeature(getContext());
        }
        return eventType;
    }

    //region Logging
    private void logEvent14(String eventName, String action) {
        // Failures while building or sending the event are reported to the crash reporter instead
        // of thrown, so a logging failure does not interrupt showing the dialog or handling a
        // click.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", getEventType());
            bundle.putString("action", action);
            bundle.putString("case", eventCase);

            AppEventsLogger logger = getLogger(getContext());
            logger.logEvent(eventName, bundle);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    private AppEventsLogger getLogger(Context context) {
        // The logger is created on first use from the given context, since onCreate does not set
        // it here.
        if (logger == null) {
            logger = AppEventsLogger.newLogger(context);
        }
        return logger;
    }
}
