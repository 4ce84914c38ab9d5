/*
 * After-call activity that shows who called, at what time and whether the call was missed, with
 * call and message shortcuts and a native ad slot. onCreate loads a layout chosen by LayoutConfig,
 * binds views, subscribes to the ad result of AfterCallViewModel, then shows either the call
 * stats, when caller permissions are held, or a locked panel with an unlock button. Unlocking
 * requests permissions with code 1337; onRequestPermissionsResult and every activity result both
 * lead to onPermissionResolved. That method restarts the phone listener, fills in the stats and
 * grants a one-time gem reward. User actions are logged with the AFTER_CALL location.
 */
package com.privolor.caller;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.ad.NativeAdHolder2;
import com.privolor.ad.NativeAdRenderer;
import com.privolor.ad.NativeAdViewInflater;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.feature.config.LayoutConfig;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintProgressStore;
import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.activity.MainActivity;
import com.privolor.utils.EventsConstants;
import com.privolor.utils.StringUtils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CallEndDialog extends FragmentActivity {

    /**
     * Finds the display name for a number through the contacts phone lookup. The number is
     * URI-encoded so characters such as + or # survive as a path segment. Returns null for an
     * empty number, a null cursor or no match, and takes the first row when several contacts
     * match.
     */
    public static String getContactName(final Context context, final String phoneNumber) {
        if (StringUtils.isEmpty(phoneNumber)) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        if (cursor == null) {
            return null;
        }

        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Sets contactNumber to the last incoming number and callerName to the contact name, falling
     * back to the raw number when no contact matches. Exceptions are swallowed, which leaves
     * callerName at its prior value (an empty string on first use).
     */
    private void loadCallerName() {
        try {
            String phoneNumber = CallerSettings.getLastIncomingNumber(this);

            contactNumber = phoneNumber;

            String contactName = getContactName(this, phoneNumber);
            if (contactName != null) {
                callerName = contactName;
            } else {
                callerName = phoneNumber;
            }

        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Restarts the listener with the application context, so it is not bound to this activity's
     * lifetime.
     */
    private void startCallMonitor() {
        PhoneCallService.restartPhoneListener(getApplicationContext());
    }

    /**
     * Reward is granted once only. The unlock flag is checked first and saved only after the
     * balance change and hint cleanup succeed, so a failure before that leaves the flag unset and
     * the reward can be granted on a later resolve. The amount is GemManager.lowBalanceThreshold,
     * the same value the locked panel's text shows.
     */
    private void grantCallStatsReward() {
        try {
            if (CallerSettings.isRewardedCallStatsUnlocked(this)) {
                return;
            }
            GemManager instance = GemManager.getInstance(this);
            instance.changeBalance(GemManager.lowBalanceThreshold, GemManager.EarnedCreditsContentType.Caller_Stats_Unlocked);
            // Remove Claim Reward hint if any
            HintProgressStore.clearCompleted(this, Hint.ReceivedRewardGems);

            CallerSettings.saveRewardedCallStatsUnlock(this, true);
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Shown under a tag so dismissPermissionGuide can find it again.
     */
    private void showPermissionGuide() {
        GuideUserToPermissionsDialog d = new GuideUserToPermissionsDialog();
        d.show(getSupportFragmentManager(), "GuideUserToPermissionsDialog");
    }

    /**
     * Used in a compact layout when permissions were granted but no call number is known. It
     * reveals the congrats group and hides the unlock button, each only if the layout has it.
     */
    private void showUnlockedState() {
        if (lockedCongratsGroup != null) {
            lockedCongratsGroup.setVisibility(View.VISIBLE);
        }
        if (lockedUnlockButton != null) {
            lockedUnlockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Delivery is bound to this activity's lifecycle, so onAdResult runs only while the activity
     * is started, and the observer is removed on destroy.
     */
    private void observeAd() {
        viewModel.getAdResult().observe(this, this::onAdResult);
    }

    private AfterCallViewModel viewModel;
    private NativeAdViewInflater adLoader;
    /**
     * Empty until loadCallerName runs. populateCallStats and the call button treat an empty value
     * as no known number and fall back to the call log.
     */
    private String contactNumber = "";
    private String callerName = "";
    private boolean missed = false;
    /**
     * Parsed as epoch milliseconds by populateCallStats; a null or non-numeric value falls back to
     * the current time.
     */
    private String callTimestamp;

    /**
     * Assumes bindViews has already run. The caller line is hidden when no name or number is known
     * and shown otherwise.
     */
    private void populateCallStats() {

        if (StringUtils.isEmpty(callerName)) {
            callerIdText.setVisibility(View.GONE);
        } else {
            callerIdText.setVisibility(View.VISIBLE);
            callerIdText.setText(callerName);
        }

        DateTime time;
        // Long.parseLong throws NumberFormatException on null as well as on text such as "abc", so
        // both cases use the current time in the default zone.
        try {
            long timestamp = Long.parseLong(callTimestamp);
            time = new DateTime(timestamp);
        } catch (NumberFormatException e) {
            time = new DateTime(DateTimeZone.getDefault());
        }

        // HH:mm gives a 24-hour clock, so a call at 9:05 pm reads 21:05.
        final String timeString = time.toString("HH:mm", Locale.getDefault());

        timeText.setText(getString(R.string.caller_stats_time_of_call, timeString));


        // Only the missed case changes this label; otherwise the layout's own text and colour
        // stay.
        if (missed) {
            missedCallLabel.setText(R.string.caller_stats_call_missed);
            missedCallLabel.setTextColor(ContextCompat.getColor(this, R.color.text_pink));
        }

        // Without a number the buttons switch to call-log and generic message wording, matching
        // the call button's fallback to the call log.
        if (StringUtils.isEmpty(contactNumber)) {
            callButtonText.setText(R.string.caller_stats_call_log);
            callIcon.setImageResource(R.drawable.ic_call_log);
            messageButtonText.setText(R.string.caller_stats_messages);
        } else {
            callButtonText.setText(R.string.caller_stats_call);
            callIcon.setImageResource(R.drawable.ic_call);
            messageButtonText.setText(R.string.caller_stats_message);
        }
    }

    /**
     * Any activity result, whatever its request code, re-checks permissions and then closes the
     * guide dialog if it is showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onPermissionResolved();
        dismissPermissionGuide();
    }

    private LayoutConfig binding;
    private TextView missedCallLabel;
    private TextView timeText;
    private TextView callerIdText;
    private ImageView callerImage;
    private ViewGroup dataLayout;
    private ViewGroup callAndMessageLayout;
    private ImageView callIcon;
    private TextView callButtonText;
    private TextView messageButtonText;
    private FrameLayout adContainer;
    private View watermarkView;
    private RelativeLayout callButton;
    private RelativeLayout messageButton;

    private ViewGroup callStatsLayout;
    private ViewGroup unlockedRewardLayout;
    private ViewGroup lockedParent;
    private ViewGroup lockedRewardParent;
    private ViewGroup lockedCongratsGroup;
    private View lockedUnlockButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LayoutConfig picks the layout and whether it is compact; the binding is kept because
        // onPermissionResolved reads compact later.
        binding = LayoutConfig.load();

        setContentView(binding.layoutId);

        // The window spans the full screen width but is only as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);

        // The ViewModel is scoped to this activity and survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(AfterCallViewModel.class);
        adLoader = new NativeAdViewInflater(this);

        // bindViews has to run before observeAd and the layout toggles, since all of them use the
        // bound fields.
        bindViews();
        observeAd();

        // With permissions held the stats are shown at once; loadCallerName has to come before
        // populateCallStats because it fills the fields being displayed.
        if (CallerPermissions.hasCallerPermissions(this)) {
            setLockedLayoutVisible(false);
            setUnlockedLayoutVisible(true);
            loadCallerName();
            populateCallStats();
            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_enabled_show");
            return;
        }
        setLockedLayoutVisible(true);
        setUnlockedLayoutVisible(false);
        logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_disabled_show");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1337 with a non-empty result is handled; an interrupted request delivers empty
        // arrays and so does nothing. On Android 6+ a single -1 (PERMISSION_DENIED) entry is
        // enough to show the guide instead of resolving: results [0, -1] show the guide, while [0,
        // 0] go on to onPermissionResolved.
        if (requestCode == 1337) {
            if (permissions.length > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check if any permission was denied
                    boolean accepted = false;
                    for (int i : grantResults) {
                        if (-1 == i) {
                            accepted = true;
                        }
                    }
                    if (accepted) {
                        showPermissionGuide();
                        return;
                    }
                }

                onPermissionResolved();
            }
        }
    }

    /**
     * Opens the main screen with flags that reuse an existing instance, passing the
     * skip-startup-ad and reward-after-call extras.
     */
    private void openHomeWithReward() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Skip the startup ad
        intent.putExtra("extra_skip_startup_ad", true);
        intent.putExtra("extra_reward_after_call", true);
        startActivity(intent);
    }

    /**
     * A generic view intent for the call-log content type, resolved by the system.
     */
    private void openCallLog() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setType("vnd.android.cursor.dir/calls");
        startActivity(intent);
    }

    /**
     * Same reuse flags as openHomeWithReward, passing the skip-startup-ad and go_to_caller_themes
     * extras.
     */
    private void openCallerThemes() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Skip the startup ad
        intent.putExtra("extra_skip_startup_ad", true);
        intent.putExtra("go_to_caller_themes", true);

        startActivity(intent);
    }

    /**
     * Does nothing while permissions are still missing. Otherwise it restarts the listener and
     * reloads the caller. With no number known, a compact layout stays open in the unlocked
     * congrats state while other layouts close; with a number, the stats replace the locked panel
     * and the one-time reward is granted.
     */
    private void onPermissionResolved() {
        if (CallerPermissions.hasCallerPermissions(this)) {
            startCallMonitor();

            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_activated");
            loadCallerName();

            if (StringUtils.isEmpty(contactNumber)) {
                if (binding.compact) {
                    showUnlockedState();
                } else {
                    finish();
                }
            } else {
                // We have call stats!
                loadCallerName();
                populateCallStats();
                setLockedLayoutVisible(false);
                setUnlockedLayoutVisible(true);
                grantCallStatsReward();
            }
        }
    }

    /**
     * Finds the guide by the tag used in showPermissionGuide and checks its type before
     * dismissing. Any exception, such as dismissing after state has been saved, is swallowed.
     */
    private void dismissPermissionGuide() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment taggedFragment = fragmentManager.findFragmentByTag("GuideUserToPermissionsDialog");
            if (taggedFragment != null) {
                if (taggedFragment instanceof GuideUserToPermissionsDialog) {
                    GuideUserToPermissionsDialog dialog = (GuideUserToPermissionsDialog) taggedFragment;
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Binds the views and their click handlers. Views that some layouts omit are null-checked; the
     * others are assumed to be present.
     */
    public void bindViews() {
        findViewById(R.id.btnClose).setOnClickListener(v -> {
            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_close");
            finish();
        });

        dataLayout = findViewById(R.id.dataLayout);
        missedCallLabel = findViewById(R.id.missed_call);
        timeText = findViewById(R.id.time);
        callerIdText = findViewById(R.id.caller_id);
        callerImage = findViewById(R.id.caller_image);
        callAndMessageLayout = findViewById(R.id.call_and_message_layout);
        callIcon = findViewById(R.id.caller_icon);
        callButtonText = findViewById(R.id.call_button_textview);
        messageButtonText = findViewById(R.id.message_textview);
        adContainer = findViewById(R.id.adContainer);
        watermarkView = findViewById(R.id.dialog_call_end_watermark);
        // The watermark starts invisible while keeping its space, and is shown only once an ad is
        // placed in adContainer.
        if (watermarkView != null) {
            watermarkView.setVisibility(View.INVISIBLE);
        }

        messageButton = findViewById(R.id.messageButton);
        callButton = findViewById(R.id.callButton);

        // Without a number the call button opens the call log; with one it opens the dialer
        // prefilled, which needs no call permission.
        callButton.setOnClickListener(v -> {
            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_call");
            if (StringUtils.isEmpty(contactNumber)) {
                openCallLog();
            } else {
                dialNumber(contactNumber);
            }
        });
        messageButton.setOnClickListener(v -> {
            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_message");
            try {
                // A valid phone number gets an sms chooser; anything else opens a plain-text share
                // chooser. A missing handler is reported instead of crashing.
                if (StringUtils.isPhoneNumber(contactNumber)) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", contactNumber, null)),
                            getString(R.string.caller_stats_message)));
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.caller_stats_message)));
                }
            } catch (ActivityNotFoundException e) {
                CrashReporter.logException(e);
            }
        });
        TextView getGemsView = findViewById(R.id.dialog_call_end_locked_get_gems);
        // Shows the same amount that grantCallStatsReward later adds.
        getGemsView.setText(getString(R.string.caller_stats_unlock_reward, com.privolor.iap.GemManager.lowBalanceThreshold));

        callStatsLayout = findViewById(R.id.dialog_call_end_call_stats);
        unlockedRewardLayout = findViewById(R.id.dialog_call_end_unlocked_reward);
        unlockedRewardLayout.setVisibility(View.GONE);

        lockedParent = findViewById(R.id.dialog_call_end_locked_parent);
        lockedRewardParent = findViewById(R.id.dialog_call_end_locked_reward_parent);
        lockedCongratsGroup = findViewById(R.id.dialog_call_end_locked_congrats_group);

        ImageView lockedImage = findViewById(R.id.dialog_call_end_locked_image);
        // Saturation 0 turns the locked image grayscale.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        lockedImage.setColorFilter(filter);
        lockedUnlockButton = findViewById(R.id.dialog_call_end_locked_btn_unlock);
        lockedUnlockButton.setOnClickListener(v -> {
            logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_enable");
            CallerPermissions.requestCallerPermissions(CallEndDialog.this, 1337);
        });

        View settingsButton = findViewById(R.id.dialog_call_end_bottom_btn_settings);
        View gemsButto = findViewById(R.id.dialog_call_end_bottom_btn_gems);

        // Settings and gems buttons exist only in some layouts, so both are null-checked.
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> {
                logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_settings");
                openCallerThemes();
            });
        }
        if (gemsButto != null) {
            gemsButto.setOnClickListener(v -> {
                logEventAfterCall("Caller_Animations_Dialog", "call_status_dialog_click_gems30");
                openHomeWithReward();
                finish();
            });
        }
    }

    /**
     * callStatsLayout and dataLayout are optional in the layouts, while callerImage and
     * callAndMessageLayout are used without a null check.
     */
    private void setUnlockedLayoutVisible(boolean visible) {
        if (callStatsLayout != null) {
            callStatsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        callerImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (dataLayout != null) {
            dataLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        callAndMessageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty results are ignored. A Facebook ad is chosen over AdMob when both exist, and
     * the show event is logged for any non-empty holder, noting whether permissions are held.
     */
    public void onAdResult(NativeAdHolder2 nativeAdHolder2) {
        if (nativeAdHolder2 == null || nativeAdHolder2.isEmpty) {
            return;
        }

        if (nativeAdHolder2.hasFacebookAd()) {
            showAdmobAd(nativeAdHolder2.facebookAd);
        } else if (nativeAdHolder2.hasAdMobAd()) {
            showAdmobNativeAd(nativeAdHolder2.adMobAd);
        }

        logEventAfterCall("Caller_Animations_Dialog",
                CallerPermissions.hasCallerPermissions(this) ? "call_status_dialog_enabled_ad_show" : "call_status_dialog_disabled_ad_show");
    }

    /**
     * Replaces any ad already in the container, so repeated results do not stack views, then
     * reveals the watermark.
     */
    public void showAdmobAd(com.facebook.ads.NativeAd ad) {
        View adView = adLoader.inflateAdView(ad, R.layout.facebook_caller_ad);

        // Display native ad
        adContainer.removeAllViews();
        adContainer.addView(adView);

        if (watermarkView != null) {
            watermarkView.setVisibility(View.VISIBLE);
        }
    }

    private void showAdmobNativeAd(com.google.android.gms.ads.formats.NativeAd ad) {
        NativeAdRenderer adRenderer = new NativeAdRenderer(this);
        View adView = adRenderer.inflate(ad, R.layout.admob_caller_ad);

        // Display native ad
        adContainer.removeAllViews();
        adContainer.addView(adView);
        if (watermarkView != null) {
            watermarkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reward section's visibility follows onboarding completion, not the visible argument.
     */
    private void setLockedLayoutVisible(boolean visible) {
        lockedParent.setVisibility(visible ? View.VISIBLE : View.GONE);
        int rewardVisibility = AppPreferences.isOnboardingComplete(CallEndDialog.this) ? View.VISIBLE : View.GONE;
        lockedRewardParent.setVisibility(rewardVisibility);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     */
    private void dialNumber(String number) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * The location is always AFTER_CALL here; logging failures are reported, not thrown.
     */
    private void logEventAfterCall(String event, String action) {
        try {
            Bundle extraParams = new Bundle();
            extraParams.putString("action", action);
            extraParams.putString("location", EventsConstants.OpenLocation.AFTER_CALL.getValue());
            getEventsLogger(this).logEvent(event, extraParams);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private AppEventsLogger analyticsLogger;

    /**
     * Created on first use and reused for the rest of the activity's lifetime.
     */
    private AppEventsLogger getEventsLogger(Context context) {
        if (analyticsLogger == null) {
            analyticsLogger = AppEventsLogger.newLogger(context);
        }
        return analyticsLogger;
    }
}
