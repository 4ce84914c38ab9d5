/*
 * Shows a three-column grid of caller themes with a switch that turns the caller screen on and a
 * second switch for the after-call dialog. The list starts with a default entry. Themes from the
 * shared view model are appended on resume while fewer than three entries exist, and any ad entry
 * already in the list is put back. Turning the caller on needs the draw-over-apps permission:
 * without it, the header or switch opens the system overlay settings and sets a pending flag, and
 * a later refreshEnableState turns the caller on once it finds the permission granted. A
 * permission grant from the after-call switch sets a flag that onResume consumes to award a
 * one-time gem reward.
 */
package com.privolor.caller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.feature.shop.variants.ShopVariant3Fragment;
import com.privolor.feature.state.components.CallScreenSelected;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.helper.UiEvents;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.Screen;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.adapter.OnItemClickListener;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.ui.fragment.MainPageFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class CallerThemesGallery extends BaseFragment implements MainPageFragment.IVisible
{

    private static final String LOG_TAG = "CallerThemesGallery";
    /**
     * Static instance that applyThemes puts at index 0 on every reload. setupThemesList uses its
     * own instance with the same arguments, which the first applyThemes replaces.
     */
    private static final CallerTheme defaultTheme = new CallerTheme(false, true);
    private CallerViewModel viewModel;
    private ViewGroup enableParent;
    private RecyclerView themesList;
    private SwitchCompat enableSwitch;
    private TextView enableText;
    private TextView switchToActivateText;
    private SwitchCompat afterCallSwitch;
    private ViewGroup enableAfterCall;
    /**
     * The same list object is handed to the adapter, so any change here followed by
     * notifyDataSetChanged shows in the grid. It is created in setupThemesList, so onResume
     * depends on onViewCreated having run first.
     */
    private List<CallerTheme> themes;
    private CallerThemesAdapter adapter;
    /**
     * True from openOverlaySettings until a refresh finds the permission granted. Created lazily
     * by getOverlayPermissionState.
     */
    private MutableLiveData<Boolean> overlayPermissionState;
    private Handler handler;
    /**
     * Set in onRequestPermissionsResult for request 1337 and cleared in onResume, where the reward
     * is granted.
     */
    private boolean permissionGranted;

    /**
     * Header click handler while the overlay permission is missing, chosen in refreshEnableState.
     */
    private final View.OnClickListener enableClickListener = v -> {
        openOverlaySettings();
    };

    /**
     * Header click handler once the permission is present. Toggling the switch runs its
     * checked-change listener, which saves the setting.
     */
    private final View.OnClickListener switchToggleListener = v -> {
        enableSwitch.setChecked(!enableSwitch.isChecked());
    };

    /**
     * Whatever applyRequestTimeout emits, the app is reopened fresh from its main screen. Errors and
     * completion are ignored.
     */
    private void checkOverlayPermission() {
        // Observable.defer runs canDrawOverlays at subscription time rather than when this chain
        // is built.
        CallerPermissions.applyRequestTimeout(Observable.defer(() -> Observable.just(CallerPermissions.canDrawOverlays(getContext()))))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(granted -> {
                   AppHelper.openMainFresh(getContext());
                }, error -> {
                }, () -> {
                });
    }

    /**
     * Positions index straight into themes because the adapter shows the same list, with the
     * default entry at 0 and any ad entry included.
     */
    private final OnItemClickListener themeClickListener = (v, position) -> {
        CallerTheme theme = themes.get(position);
        if (shouldUseScreenNavigation()) {
            BusUtils.getBus().post(new NavigationRequest(Screen.CallerThemeDetail, new ThemeArgsProvider(CallerThemesGallery.this, theme)));
        } else {
            viewModel.emitThemeClick(theme);
        }
    };

    /**
     * Called from each onResume. Because the AutoDispose scope has no explicit event, a
     * subscription made in onResume is disposed at the matching onPause, so only one is active at
     * a time.
     */
    private void observeCallScreenSelection() {
        viewModel.getStateStream()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(CallerThemesGallery.this)))
                .subscribe(componentState -> {
                    // Only a CallScreenSelected state is handled. It refreshes the enable header
                    // and switch and redraws the grid.
                    if (componentState.has(CallScreenSelected.class)) {
                        componentState.markConsumed();
                        refreshEnableState();
                        adapter.notifyDataSetChanged();
                    }
                }, throwable -> {
                });
    }

    /**
     * Passing false routes theme taps through viewModel.emitThemeClick instead of posting a
     * navigation request.
     */
    public static CallerThemesGallery newInstance(boolean useScreenNavigation) {
        Bundle args = new Bundle();
        args.putBoolean("arg_use_screen_navigation", useScreenNavigation);
        CallerThemesGallery fragment = new CallerThemesGallery();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public int getLayoutId() {
        return R.layout.caller_themes_fragment;
    }

    /**
     * postValue is applied later on the main thread, so getValue stays null until then.
     * isPermissionRequested treats null as false.
     */
    private MutableLiveData<Boolean> getOverlayPermissionState() {
        if (overlayPermissionState == null) {
            overlayPermissionState = new MutableLiveData<>();
            overlayPermissionState.postValue(false);
        }
        return overlayPermissionState;
    }

    /**
     * On error the chain switches to an empty list, so applyThemes still runs and the grid keeps
     * its default entry and any ad entry. The subscription is disposed at the lifecycle event
     * matching the one it was made in.
     */
    private void loadThemes() {
        viewModel.loadThemes()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.just(new ArrayList<>()))
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(CallerThemesGallery.this)))
                .subscribe(this::applyThemes);
    }

    private boolean isPermissionRequested() {
        Boolean val = getOverlayPermissionState().getValue();
        if (val == null) {
            return false;
        } else {
            return val;
        }
    }

    /**
     * The flag is set before the settings screen opens so that the refresh on return can turn the
     * caller on. Any exception from building or starting the intent is reported to the crash
     * logger instead of propagating.
     */
    private void openOverlaySettings() {
        try {
            getOverlayPermissionState().postValue(true);
            checkOverlayPermission();
            // The package URI makes the settings screen open on this app's entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            //this won't call onActivityResult
            getActivity().startActivityForResult(intent, 9797);

            // The hint is posted 700 ms later on the main-thread handler created in onCreate.
            handler.postDelayed(() -> CallerPermissions.showDrawOverAppsHint(getContext()), 700);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Restyles the header for the current permission and swaps its click target between the
     * settings opener and the switch toggle.
     */
    private void refreshEnableState() {
        boolean canDrawOverApps = CallerPermissions.canDrawOverlays(getContext());
        if (canDrawOverApps) {
            switchToActivateText.setVisibility(View.GONE);
            enableParent.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            enableParent.setOnClickListener(switchToggleListener);
            enableText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextPrimary));
        } else {
            switchToActivateText.setVisibility(View.VISIBLE);
            enableParent.setBackgroundResource(R.drawable.shape_rect_e5516f_rounded_top_4);
            enableParent.setOnClickListener(enableClickListener);
            enableText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        }
        if (isPermissionRequested()) {
            if (canDrawOverApps) {
                // the overlay permission was requested from here and is now granted, so turn the caller on
                CallerSettings.setCallerEnabled(getContext(), true);
                // setValue clears the flag synchronously, so later refreshes don't turn the caller
                // on again after the user switches it off.
                getOverlayPermissionState().setValue(false);
            }
        }
        boolean isCallerEnabled = CallerSettings.isCallerEnabled(getContext());
        // If this changes the checked state after setupEnableSwitch has attached its listener, the
        // listener fires. With the permission present it re-saves the same value. Without it, the
        // state is unchecked, so the listener only returns.
        enableSwitch.setChecked(isCallerEnabled && canDrawOverApps);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings.canDrawOverlays exists only from API 23, so below that no refresh happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getContext())) {
                refreshEnableState();
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Scoped to the activity, so other fragments and dialogs of the same activity share this
        // view model and its state stream.
        viewModel = ViewModelProviders.of(getActivity()).get(CallerViewModel.class);
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1337 matches the request made by the after-call switch. Success is read from
        // hasCallerPermissions rather than grantResults, and the reward waits for onResume.
        if (1337 == requestCode) {
            if (CallerPermissions.hasCallerPermissions(getContext())) {
                permissionGranted = true;
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        refreshEnableState();
        // A size of 1 (default only) or 2 (default plus ad) triggers a load. After a load of five
        // themes the list holds 6 and is not reloaded. An empty load leaves the size below 3, so
        // it is retried on the next resume.
        if (themes.size() < 3) {
            loadThemes();
        }
        observeCallScreenSelection();
        if (permissionGranted) {
            permissionGranted = false;
            awardCallerStatsUnlock();
        }
        UiEvents.logFlurryEvent(UiEvents.screenCallScreen);
    }

    /**
     * Grants lowBalanceThreshold gems once, guarded by the saved unlock flag. It then marks the
     * reward saved and posts CallerReward on the bus. Any exception is swallowed.
     */
    private void awardCallerStatsUnlock() {
        try {
            Context context = getContext();
            if (CallerSettings.isRewardedCallStatsUnlocked(context)) { //reward is given only once
                return;
            }
            GemManager.getInstance(context)
                    .changeBalance(GemManager.lowBalanceThreshold, GemManager.EarnedCreditsContentType.Caller_Stats_Unlocked);
            // Clears the completed mark of the ReceivedRewardGems hint.
            HintProgressStore.clearCompleted(context, Hint.ReceivedRewardGems);
            CallerSettings.saveRewardedCallStatsUnlock(context, true);
            BusUtils.getBus().post(ShopVariant3Fragment.ClaimedRewardType.CallerReward);
        } catch (Exception ignored) {
        }
    }

    @Override public void onVisible() {

    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        enableParent = view.findViewById(R.id.caller_themes_enable_parent);
        themesList = view.findViewById(R.id.caller_themes_list);
        enableSwitch = view.findViewById(R.id.switchEnableCallScreen);
        enableText = view.findViewById(R.id.enable);
        switchToActivateText = view.findViewById(R.id.caller_themes_switch_to_activate_text);
        afterCallSwitch = view.findViewById(R.id.caller_themes_after_call_switch);
        enableAfterCall = view.findViewById(R.id.caller_themes_enable_after_call);
        // Views are bound first because the setup methods use them. setupThemesList runs before
        // setupEnableSwitch, whose listener calls the adapter.
        setupLayout();
        setupThemesList();
        setupEnableSwitch();
        setupAfterCallSwitch();
    }

    /**
     * Example: the current list is [default, ad, A] and the load brings [X, Y, Z]. That gives
     * [default, X, Y, Z], size 4, so the ad goes to index 2: [default, X, ad, Y, Z]. Loading [X]
     * gives size 2, and the ad goes to index 1.
     */
    private void applyThemes(ArrayList<CallerTheme> themes) {
        //keep the ad entry of the current list, if any, and put it back after reloading
        CallerTheme adTheme = null;
        for (CallerTheme theme : this.themes) {
            if (theme.isAd) {
                adTheme = theme;
                break;
            }
        }
        this.themes.clear();
        this.themes.add(0, defaultTheme);
        this.themes.addAll(themes);
        if (adTheme != null) {
            try {
                int position = this.themes.size() <= 2 ? 1 : 2;
                this.themes.add(position, adTheme);
            } catch (IndexOutOfBoundsException e) {
                CrashReporter.logException(e);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupThemesList() {
        themes = new ArrayList<>();
        CallerTheme theme = new CallerTheme(false, true);
        themes.add(0, theme);
        // The adapter keeps a reference to themes, so later edits to the list reach it.
        adapter = new CallerThemesAdapter(getContext(), themes);
        adapter.setClickListener(themeClickListener);
        themesList.setAdapter(adapter);
    }

    private void setupEnableSwitch() {
        // The initial state is set before the listener is attached, so it does not trigger a save.
        if (CallerSettings.isCallerEnabled(getContext()) && CallerPermissions.canDrawOverlays(getContext())) {
            enableSwitch.setChecked(true);
        } else {
            enableSwitch.setChecked(false);
        }
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Without the permission nothing is saved. A checked switch stays checked while
            // settings are open, and the refresh on return either turns the caller on through the
            // pending flag or unchecks the switch.
            if (!CallerPermissions.canDrawOverlays(getContext())) {
                //open settings to allow display over 3rd party apps
                if (isChecked) {
                    openOverlaySettings();
                }
                return;
            }
            CallerSettings.setCallerEnabled(getContext(), isChecked);
            if (isChecked) {
                String selCallerTheme = CallerSettings.getSelectedCallerTheme(getContext());
                if (StringUtils.isEmpty(selCallerTheme)) {
                    //no theme selected yet, fall back to the default one
                    CallerSettings.saveSelectedCallerTheme(getContext(), "coloredlinesanimatedcaller");
                }
            }
            // The grid is redrawn after the enabled setting changes.
            adapter.notifyDataSetChanged();
        });
    }

    private void setupAfterCallSwitch() {
        // The switch starts from the saved after-call setting. When that is on and the reward is
        // still pending, the reward is granted right away.
        afterCallSwitch.setChecked(PhoneCallService.isAfterCallDialogEnabled(getContext()));
        if (PhoneCallService.isAfterCallDialogEnabled(getContext()) && !CallerSettings.isRewardedCallStatsUnlocked(getContext())) {
            awardCallerStatsUnlock();
        }
        // The setting is saved whatever the permission result is. The permission request is
        // asynchronous, and its outcome is handled in onRequestPermissionsResult.
        afterCallSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Context ctx = CallerThemesGallery.this.getContext();
            if (isChecked && !CallerPermissions.hasCallerPermissions(ctx)) {
                CallerPermissions.requestCallerPermissions(CallerThemesGallery.this, 1337);
            }
            CallerSettings.saveShowAfterCallDialog(ctx, isChecked);
            if (isChecked) {
                PhoneCallService.startPhoneListener(ctx);
            } else if (!CallerSettings.isCallerEnabled(ctx)) {
                //disable phone listener, but only if the caller screen does not need it
                PhoneCallService.disablePhoneListener(ctx);
            }
        });
        // Tapping the row toggles the switch, which runs the listener above.
        enableAfterCall.setOnClickListener(v -> {
            afterCallSwitch.setChecked(!afterCallSwitch.isChecked());
        });
    }

    private void setupLayout() {
        enableParent.setVisibility(View.VISIBLE);
        refreshEnableState();
        // Three columns. Fixed size tells the RecyclerView that item changes don't resize it.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        themesList.setHasFixedSize(true);
        themesList.setLayoutManager(layoutManager);
    }

    /**
     * Missing arguments or a missing key both mean screen navigation.
     */
    private boolean shouldUseScreenNavigation() {
        Bundle args = getArguments();
        if (args == null) {
            return true;
        }
        return args.getBoolean("arg_use_screen_navigation", true);
    }


    @Override protected String getLogTag() {
        return LOG_TAG;
    }

}
