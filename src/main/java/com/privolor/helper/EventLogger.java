/*
 * Builds analytics events as key/value Bundles and sends them along one of three paths. Instance
 * methods go through the private logEvent wrapper, which uses the AppEventsLogger made in the
 * constructor and drops any exception, so a logging failure never reaches the caller.
 * logNotification is static and creates a fresh AppEventsLogger from its Context on each call. The
 * reward-chooser and CT statics pass their Bundle to AnalyticsEvent.logWithParams and report
 * failures to CrashReporter. Many methods share one event name and are told apart only by an
 * "action", "Screen" or "event_type" parameter.
 */
package com.privolor.helper;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.logging.CrashReporter;
import com.privolor.data.LiveWallpaper;
import com.privolor.utils.StringUtils;

public class EventLogger {
    /**
     * Created once per EventLogger from the constructor's Context and reused by every instance
     * method through logEvent.
     */
    private AppEventsLogger logger;

    public EventLogger(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    /**
     * Every instance method funnels through here; any exception from the SDK is dropped with no
     * crash report, unlike the static methods further down.
     */
    private void logEvent(String constEvent, Bundle bundle) {
        try {
            logger.logEvent(constEvent, bundle);
        } catch (Exception ignored) {
        }
    }

    /**
     * The caller supplies the event name itself; only the variant string is attached, under the
     * "variant" key.
     */
    public void logVariant(String event, String variant) {
        Bundle bundle = new Bundle();
        bundle.putString("variant", variant);
        logEvent(event, bundle);
    }

    /**
     * Sends five of the StartupTimings fields as longs in one "startup_slow" event, each copied as
     * stored with no conversion.
     */
    public void logStartupTimings(StartupTimings startupTimings) {
        Bundle bundle = new Bundle();
        bundle.putLong("initRemoteConfig", startupTimings.initRemoteConfig);
        bundle.putLong("initServerConfig", startupTimings.initServerConfig);
        bundle.putLong("setupBilling", startupTimings.setupBilling);
        bundle.putLong("waitFSInterstitial", startupTimings.waitFSInterstitial);
        bundle.putLong("total", startupTimings.total);
        logEvent("startup_slow", bundle);
    }

    /**
     * The invite methods from here down to logInviteActivation all log "Invite_Friends" and differ
     * only in the "action" string, so a report must split that one event by action.
     */
    public void logInviteScreenShown() {
        Bundle b = new Bundle();
        b.putString("action", "show_invite_screen");
        logEvent("Invite_Friends", b);
    }

    public void logInviteIconClick() {
        Bundle b = new Bundle();
        b.putString("action", "click_invite_icon");
        logEvent("Invite_Friends", b);
    }

    public void logInviteButtonClick() {
        Bundle b = new Bundle();
        b.putString("action", "click_invite_button");
        logEvent("Invite_Friends", b);
    }

    public void logRedeemPro() {
        Bundle b = new Bundle();
        b.putString("action", "redeem_pro");
        logEvent("Invite_Friends", b);
    }

    /**
     * Only redeem_gems carries a numeric "value", stored as an int; for example, count 50 gives
     * action=redeem_gems, value=50.
     */
    public void logRedeemGems(int count) {
        Bundle b = new Bundle();
        b.putString("action", "redeem_gems");
        b.putInt("value", count);
        logEvent("Invite_Friends", b);
    }

    public void logNotificationClick() {
        Bundle b = new Bundle();
        b.putString("action", "click_notification");
        logEvent("Invite_Friends", b);
    }

    public void logInviteActivation() {
        Bundle b = new Bundle();
        b.putString("action", "activation_ok");
        logEvent("Invite_Friends", b);
    }

    public void logCallerScreenAnimationShown() {
        Bundle b = new Bundle();
        b.putString("action", "show");
        logEvent("Caller_Screen_Animation", b);
    }

    /**
     * Show_Screen events name the screen under the capitalised "Screen" key, and the effects and
     * detail variants also add "shortname".
     */
    public void logCallScreenGalleryShown() {
        Bundle b = new Bundle();
        b.putString("Screen", "call_screen_gallery");
        logEvent("Show_Screen", b);
    }

    public void logScreenEffectsShown(String shortName) {
        Bundle b = new Bundle();
        b.putString("shortname", shortName);
        b.putString("Screen", "screen_effects");
        logEvent("Show_Screen", b);
    }

    /**
     * Same store_card_clicked shape as logStoreCardClicked, with the card fixed to get_pro;
     * logInviteFriendsCardClicked and logWatchVideoCardClicked do the same for their own cards.
     */
    public void logGetProCardClicked() {
        Bundle b = new Bundle();
        b.putString("event_type", "store_card_clicked");
        b.putString("card_clicked", "get_pro");
        logEvent("NEW_STORE_EVENT", b);
    }

    public void logStoreCardClicked(String cardName) {
        Bundle b = new Bundle();
        b.putString("event_type", "store_card_clicked");
        b.putString("card_clicked", cardName);
        logEvent("NEW_STORE_EVENT", b);
    }

    public void logInviteFriendsCardClicked() {
        Bundle b = new Bundle();
        b.putString("event_type", "store_card_clicked");
        b.putString("card_clicked", "invite_friends");
        logEvent("NEW_STORE_EVENT", b);
    }

    public void logWatchVideoCardClicked() {
        Bundle b = new Bundle();
        b.putString("event_type", "store_card_clicked");
        b.putString("card_clicked", "watch_video");
        logEvent("NEW_STORE_EVENT", b);
    }

    /**
     * The store-shown event carries only event_type, with no card_clicked key.
     */
    public void logStoreShown() {
        Bundle b = new Bundle();
        b.putString("event_type", "store_show");
        logEvent("NEW_STORE_EVENT", b);
    }

    public void logClwOnboardingShown() {
        Bundle b = new Bundle();
        b.putString("Screen", "clw_onboarding");
        logEvent("Show_Screen", b);
    }

    public void logClwWizardShown() {
        Bundle b = new Bundle();
        b.putString("Screen", "clw_wizard");
        logEvent("Show_Screen", b);
    }

    public void logCustomMainShown() {
        Bundle b = new Bundle();
        b.putString("Screen", "custom_main");
        logEvent("Show_Screen", b);
    }

    public void logCallScreenDetailShown(String shortName) {
        Bundle b = new Bundle();
        b.putString("shortname", shortName);
        b.putString("Screen", "call_screen_detail");
        logEvent("Show_Screen", b);
    }

    public void logVfxUnlocked(String videoString) {
        Bundle b = new Bundle();
        b.putString("vfx_name", videoString);
        logEvent("Vfx_Unlocked", b);
    }

    public void logVfxClickLocked(String videoString) {
        Bundle b = new Bundle();
        b.putString("vfx_name", videoString);
        logEvent("Vfx_Click_Locked", b);
    }

    /**
     * Either argument may be null or empty; each one that is missing is left out of the Bundle
     * instead of being logged as an empty value.
     */
    public void logVfxClickApply(String vfxOrNull, String transitionVfxOrNull) {

        // Both flags are negated isNotEmpty results, so true means StringUtils rejected that
        // value.
        boolean notVfxValid = !StringUtils.isNotEmpty(vfxOrNull);
        boolean notTransitionVfxValid = !StringUtils.isNotEmpty(transitionVfxOrNull);
        // With neither value present, no event is sent at all. For example, (null, "ripple") sends
        // Vfx_Click_Apply with only touch=ripple, while ("", null) sends nothing.
        if (notVfxValid && notTransitionVfxValid) {
            return;
        }
        Bundle b = new Bundle();
        if (!notVfxValid) {
            b.putString("bg", vfxOrNull);
        }
        if (!notTransitionVfxValid) {
            b.putString("touch", transitionVfxOrNull);
        }
        logEvent("Vfx_Click_Apply", b);
    }

    public void logSubscriptionTrialComplete(String sku) {
        Bundle b = new Bundle();
        b.putString("sku", sku);
        logEvent("subscription_trial_complete", b);
    }

    public void logCallerAnimationDownload(String shortName) {
        Bundle b = new Bundle();
        b.putString("shortname", shortName);
        b.putString("action", "click_download");
        logEvent("Caller_Animations_Gallery", b);
    }

    public void logThemeApplied(String shortName) {
        Bundle b = new Bundle();
        b.putString("shortname", shortName);
        b.putString("action", "theme_applied");
        logEvent("Caller_Animations_Gallery", b);
    }

    public void logSearchView(String query) {
        Bundle b = new Bundle();
        b.putString("tags", query);
        logEvent("search_view", b);
    }

    public void logWallpaperView(String title) {
        Bundle b = new Bundle();
        b.putString("title", title);
        logEvent("wallpaper_view", b);
    }

    public void logWallpaperDownload(String title) {
        Bundle b = new Bundle();
        b.putString("title", title);
        logEvent("wallpaper_download", b);
    }

    public void logCcpaDetection(String state) {
        Bundle b = new Bundle();
        b.putString("state", state);
        logEvent("ccpa_detection", b);
    }

    /**
     * Static so it can be called without an EventLogger; it builds a new AppEventsLogger from
     * context on every call and prints any failure instead of reporting it.
     */
    public static void logNotification(Context context, String type, String action) {
        Bundle b = new Bundle();
        b.putString("action", action);
        b.putString("type", type);
        try {
            AppEventsLogger.newLogger(context).logEvent("Notification", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and the CT methods below send through AnalyticsEvent.logWithParams, not
     * AppEventsLogger. The try block also covers Bundle construction, and failures go to
     * CrashReporter.
     */
    public static void logRewardChooser(String action) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            AnalyticsEvent.logWithParams("Reward_Chooser", bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void logDailyRewardClick() {
        Bundle b = new Bundle();
        b.putString("action", "click");
        logEvent("Daily_Reward_Notification", b);
    }

    public static void logCtProcessing(String type, String state) {
        try {
            Bundle b = new Bundle();
            b.putString("type", type);
            b.putString("state", state);
            AnalyticsEvent.logWithParams("CT_PROCESSING", b);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * The key here is camel-case "shortName", while the gallery and screen events use "shortname".
     */
    public static void logCtDeleted(String type, String shortName) {
        try {
            Bundle b = new Bundle();
            b.putString("type", type);
            b.putString("shortName", shortName);
            AnalyticsEvent.logWithParams("CT_DELETED", b);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void logCtOptionClick(String type) {
        try {
            Bundle b = new Bundle();
            b.putString("type", type);
            AnalyticsEvent.logWithParams("CLICK_CT_OPTION", b);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Logs the same CLICK_CT_OPTION event as logCtOptionClick, with the same "type" key and an
     * added "place" parameter.
     */
    public static void logCtOptionClickWithPlace(String option, String place) {
        try {
            Bundle b = new Bundle();
            b.putString("type", option);
            b.putString("place", place);
            AnalyticsEvent.logWithParams("CLICK_CT_OPTION", b);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public void logCtResFromGallery(String type) {
        Bundle b = new Bundle();
        b.putString("type", type);
        logEvent("CLICK_CT_RES_FROM_GALLERY", b);
    }

    /**
     * Checks the prefixes in order and returns the lowercased constant name of the first match;
     * for example, "custom_parallax_42" gives "parallax2d". Any other prefix returns the empty
     * string, and a null shortName throws a NullPointerException from startsWith.
     */
    public static String getCustomTypeName(String shortName) {

        String type = "";
        if (shortName.startsWith("custom_video_")) {
            type = LiveWallpaper.CustomType.Video.name().toLowerCase();
        } else if (shortName.startsWith("custom_slideshow_")) {
            type = LiveWallpaper.CustomType.Slideshow.name().toLowerCase();
        } else if (shortName.startsWith("custom_parallax_")) {
            type = LiveWallpaper.CustomType.Parallax2D.name().toLowerCase();
        } else if (shortName.startsWith("custom_image_")) {
            type = LiveWallpaper.CustomType.Image.name().toLowerCase();
        }
        return type;
    }
}
