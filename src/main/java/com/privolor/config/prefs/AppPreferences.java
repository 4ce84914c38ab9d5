/*
 * Stores app state as single key/value entries through MultiprocessPreferences: ad click counters,
 * onboarding and hint flags, referral and invite counts, purchase and unlock flags, timestamps and
 * wallpaper paths. Each getter opens a reader and reads one key with a fixed default. Each setter
 * gets a writer from the reader's edit(), puts one key and commits. The class itself holds no
 * state, so every call goes back to storage. Some setters drop certain inputs, such as empty
 * strings or non-positive counts, and leave the stored value as it was.
 */
package com.privolor.config.prefs;

import android.content.Context;

import com.privolor.helper.MultiprocessPreferences;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.StringUtils;

import java.util.UUID;

public class AppPreferences {

    /**
     * Reads the stored total, adds one, writes it back and returns the new value. An absent key
     * reads as 0 and becomes 1, and a stored 4 becomes 5.
     */
    public static int incrementAdsTotalClickCount(Context context) {
        int adsTotalClickCount = AppPreferences.getAdsTotalClickCount(context);
        adsTotalClickCount++;
        setAdsTotalClickCount(context, adsTotalClickCount);
        return adsTotalClickCount;
    }

    /**
     * Uses the same read, add and write steps for the interstitial key. The returned value is the
     * one just committed, so callers need no second read.
     */
    public static int incrementInterstitialClickCount(Context context) {
        int interstitialAdClickCount = AppPreferences.getInterstitialClickCount(context);
        interstitialAdClickCount++;
        setInterstitialClickCount(context, interstitialAdClickCount);
        return interstitialAdClickCount;
    }

    /**
     * Same steps for the native-ad key, so each call also raises getCombinedAdClickCount by one.
     */
    public static int incrementNativeAdClickCount(Context context) {
        int nativeAdsClickCount = AppPreferences.getNativeAdClickCount(context);
        nativeAdsClickCount++;
        setNativeAdClickCount(context, nativeAdsClickCount);
        return nativeAdsClickCount;
    }

    // Sum of native ad and interstitial clicks
    public static int getCombinedAdClickCount(Context context) {
        // The ads-total key is left out because it is a separate counter. For example, native 2
        // plus interstitial 3 gives 5, whatever the total counter holds.
        return getNativeAdClickCount(context) + getInterstitialClickCount(context);
    }

    /**
     * Returns 0 when the key was never written, which is also the value the increment starts from.
     */
    public static int getAdsTotalClickCount(Context context) {
        return MultiprocessPreferences.reader(context)
                .getInt("key_pref_ads_total_click_count", 0);
    }

    public static int getInterstitialClickCount(Context context) {
        return MultiprocessPreferences.reader(context)
                .getInt("key_pref_interstitial_click_count", 0);
    }

    public static int getNativeAdClickCount(Context context) {
        return MultiprocessPreferences.reader(context)
                .getInt("key_pref_native_ad_click_count", 0);
    }

    /**
     * Public, unlike the interstitial and native setters, so callers can set the total directly as
     * well as by incrementing it.
     */
    public static void setAdsTotalClickCount(Context context, int value) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("key_pref_ads_total_click_count", value);
        editor.commit();
    }

    /**
     * Private, so the interstitial count changes only through incrementInterstitialClickCount.
     */
    private static void setInterstitialClickCount(Context context, int value) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("key_pref_interstitial_click_count", value);
        editor.commit();
    }

    /**
     * Private, so the native count changes only through incrementNativeAdClickCount.
     */
    private static void setNativeAdClickCount(Context context, int value) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("key_pref_native_ad_click_count", value);
        editor.commit();
    }

    public static boolean hasSeenDetailScreenWiggleHint(Context context) {
        // Defaults to false, so the hint reads as unseen until true is stored.
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_has_seen_detail_screen_wiggle_hint", false);
    }

    public static boolean isOnboardingComplete(Context context) {
        // Defaults to true, unlike most flags here, so an install with nothing stored reads as
        // onboarding complete until false is written.
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_onboarding_complete", true);
    }

    public static void setOnboardingComplete(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_onboarding_complete", val);
        editor.commit();
    }

    public static void setHasSeenDetailScreenWiggleHint(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_has_seen_detail_screen_wiggle_hint", val);
        editor.commit();
    }

    public static boolean isVfxTouchHintComplete(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_vfx_touch_hint_complete", false);
    }

    public static void setVfxTouchHintComplete(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_vfx_touch_hint_complete", val);
        editor.commit();
    }

    /**
     * This is one of several independent autocreation flags: already created, started, finished
     * and notification displayed. Nothing here links them, so any order between them is up to the
     * callers.
     */
    public static boolean isAlreadyAutocreatedWlps(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_already_autocreated_wlps", false);
    }

    public static void setAlreadyAutocreatedWlps(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_already_autocreated_wlps", val);
        editor.commit();
    }

    public static boolean isAskStoragePermissionsAtStartup(Context context) {
        // Defaults to true, so the startup request stays on until false is stored.
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_ask_storage_permissions_at_startup", true);
    }

    public static void setAskStoragePermissionsAtStartup(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_ask_storage_permissions_at_startup", val);
        editor.commit();
    }

    public static boolean isAutocreatedFinished(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_autocreated_finished", false);
    }

    public static void setAutocreatedFinished(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_autocreated_finished", val);
        editor.commit();
    }

    public static boolean isAutocreatedNotifDisplayed(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_autocreated_notif_displayed", false);
    }

    public static void setAutocreatedNotifDisplayed(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_autocreated_notif_displayed", val);
        editor.commit();
    }

    public static boolean isAutocreatedStarted(Context context) {
        // Reads the same key that setAlreadyAutocreatedStarted writes, even though the two method
        // names differ.
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_already_autocreated_started", false);
    }

    public static void setAlreadyAutocreatedStarted(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_already_autocreated_started", val);
        editor.commit();
    }

    /**
     * Writes on every call, so a later call replaces the earlier time.
     */
    public static void setFirstOpenTime(Context context, long millis) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putLong("pref_key_first_open_time", millis);
        editor.commit();
    }

    public static long getFirstOpenTime(Context context) {
        // Returns 0 when no first-open time has been stored.
        return MultiprocessPreferences.reader(context).getLong("pref_key_first_open_time", 0L);
    }

    public static void setCodeFromReferrer(Context context, String codeFromReferrer) {
        // Input that StringUtils.isEmpty reports as empty is dropped, so a blank code leaves any
        // earlier code in place.
        if (StringUtils.isEmpty(codeFromReferrer)) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_code_from_referrer", codeFromReferrer);
        editor.commit();
    }

    public static int getPendingInviteRewards(Context context) {
        return MultiprocessPreferences.reader(context).getInt("pref_key_pending_referral_rewards", 0);
    }

    public static void setPendingInviteRewards(Context context, int pendingCount) {
        // Negative counts are ignored, but 0 is written. For example, -1 keeps the old value,
        // while 0 clears it.
        if (pendingCount < 0) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("pref_key_pending_referral_rewards", pendingCount);
        editor.commit();
    }

    public static int getRedeemedInstallCount(Context context) {
        return MultiprocessPreferences.reader(context).getInt("pref_key_redeemed_referral_rewards", 0);
    }

    public static void setRedeemedInstallCount(Context context, int redeemedCount) {
        // Unlike setPendingInviteRewards, this also ignores 0, so the stored count can change but
        // can never be set back to 0 here.
        if (redeemedCount <= 0) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("pref_key_redeemed_referral_rewards", redeemedCount);
        editor.commit();
    }

    public static void setInviteRewardNotificationMillis(Context context, long millis) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putLong("pref_key_invite_reward_notification_millis", millis);
        editor.commit();
    }

    public static long getInviteRewardNotificationMillis(Context context) {
        // Returns 0 when no notification time has been stored.
        return MultiprocessPreferences.reader(context).getLong("pref_key_invite_reward_notification_millis", 0L);
    }

    public static String getOrCreateUserUuid(Context c) {
        // The empty default sends both an absent key and a stored empty value into the create
        // branch.
        String userUuid = MultiprocessPreferences.reader(c).getString("pref_key_user_uuid", "");
        if (StringUtils.isEmpty(userUuid)) {
            // The new random identifier is stored at once, so later calls return the same UUID
            // instead of making a new one.
            userUuid = UUID.randomUUID().toString();
            setUserUuid(c, userUuid);
        }
        return userUuid;
    }

    /**
     * Private, so the identifier is written only through getOrCreateUserUuid.
     */
    private static void setUserUuid(Context context, String userUuid) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_user_uuid", userUuid);
        editor.commit();
    }

    public static String getReferralCode(Context c) {
        // Returns an empty string when no code has been stored.
        return MultiprocessPreferences.reader(c).getString("pref_key_referral_code", "");
    }

    public static void setReferralCode(Context c, String code) {
        // Empty codes are not written, so this setter cannot clear a stored code.
        if (StringUtils.isEmpty(code)) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putString("pref_key_referral_code", code);
        editor.commit();
    }

    public static int getTotalInstallCount(Context c) {
        return MultiprocessPreferences.reader(c).getInt("pref_key_total_referrals_invited", 0);
    }

    /**
     * Nothing stores this flag yet, so the invite screen explains the rewards until the user is
     * premium.
     */
    public static boolean isInviteRewardsExplained(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_invite_rewards_explained", false);
    }

    public static void setTotalInstallCount(Context c, int totalCount) {
        // Like setRedeemedInstallCount, this ignores zero and negative totals.
        if (totalCount <= 0) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putInt("pref_key_total_referrals_invited", totalCount);
        editor.commit();
    }

    public static int getPrevInstallCount(Context context) {
        // A value of 0 doubles as the "not initialized" marker that initPrevInstallCount checks.
        return MultiprocessPreferences.reader(context).getInt("key_pref_prev_install_count", 0);
    }

    public static int getInstallCountJobTotalRuns(Context context) {
        return MultiprocessPreferences.reader(context).getInt("key_pref_install_count_job_total_runs", 0);
    }

    public static void initPrevInstallCount(Context context) {
        try {
            // A stored 0 means no baseline has been recorded yet. Any other value returns without
            // touching storage.
            boolean wasFirstOpen = AppPreferences.getPrevInstallCount(context) == 0;

            if (!wasFirstOpen) {
                return;
            }

            int totalInstalls = AppInstallUtils.getTotalInstallCount(context);

            // A total of 0 is not written, so the baseline stays at 0 and the next call tries
            // again. For example, 12 installs store 12, and later calls then return early.
            if (totalInstalls > 0) {
                AppPreferences.setPrevInstallCount(context, totalInstalls);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Stores the total exactly as given; nothing in this class increments it.
     */
    public static void setInstallCountJobTotalRuns(Context context, int total) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("key_pref_install_count_job_total_runs", total);
        editor.commit();
    }

    /**
     * Writes any value, including 0, which makes initPrevInstallCount treat the baseline as unset
     * again.
     */
    public static void setPrevInstallCount(Context context, int totalInstallCount) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putInt("key_pref_prev_install_count", totalInstallCount);
        editor.commit();
    }

    public static boolean isInstallReferrerRead(Context c) {
        return MultiprocessPreferences.reader(c).getBoolean("key_pref_install_referrer_read", false);
    }

    /**
     * Only ever stores true; this class has no way to clear the flag.
     */
    public static void setInstallReferrerRead(Context context) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("key_pref_install_referrer_read", true);
        editor.commit();
    }

    public static boolean isFullAccessPurchased(Context c) {
        // Full access and premium use separate keys. setFullAccessPurchased can only set its flag
        // to true, while setPremiumPurchased accepts either value.
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_full_access_purchase", false);
    }

    public static boolean isPremiumPurchased(Context c) {
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_premium_purchase", false);
    }

    public static void setPremiumPurchased(Context c, boolean purchased) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_premium_purchase", purchased);
        editor.commit();
    }

    public static long getSubscriptionPurchaseMillis(Context c) {
        // Returns 0 when no purchase time has been stored.
        return MultiprocessPreferences.reader(c).getLong("pref_key_subscription_purchase_millis", 0L);
    }

    public static void setSubscriptionPurchaseMillis(Context c, long millis) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putLong("pref_key_subscription_purchase_millis", millis);
        editor.commit();
    }

    public static void setFullAccessPurchased(Context c) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_full_access_purchase", true);
        editor.commit();
    }

    public static boolean isClwOnboardingComplete(Context c) {
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_clw_onboarding_complete", false);
    }

    public static void setClwOnboardingComplete(Context c, boolean complete) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_clw_onboarding_complete", complete);
        editor.commit();
    }

    public static long getLastReportedContentMillis(Context c) {
        // Returns 0 when no report time has been stored.
        return MultiprocessPreferences.reader(c).getLong("pref_key_last_reported_content_millis", 0L);
    }

    public static void setLastReportedContentMillis(Context c, long millis) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putLong("pref_key_last_reported_content_millis", millis);
        editor.commit();
    }

    public static boolean isCreateVideoUnlocked(Context c) {
        // Each creation mode has its own unlock key, and each defaults to locked (false).
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_create_video_unlocked", false);
    }

    public static void setCreateVideoUnlocked(Context c, boolean unlocked) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_create_video_unlocked", unlocked);
        editor.commit();
    }

    public static boolean isCreateSlideshowUnlocked(Context c) {
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_create_slideshow_unlocked", false);
    }

    public static void setCreateSlideshowUnlocked(Context c, boolean unlocked) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_create_slideshow_unlocked", unlocked);
        editor.commit();
    }

    public static boolean isCreateParallaxUnlocked(Context c) {
        return MultiprocessPreferences.reader(c).getBoolean("pref_key_create_parallax_unlocked", false);
    }

    public static void setCreateParallaxUnlocked(Context c, boolean unlocked) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(c).edit();
        editor.putBoolean("pref_key_create_parallax_unlocked", unlocked);
        editor.commit();
    }

    public static void setDeeplinkShortname(Context context, String deeplinkShortname) {
        // Only null is rejected. Unlike the referral setters, an empty string is stored and
        // replaces the earlier shortname.
        if (deeplinkShortname == null) {
            return;
        }
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_deeplink_shortname", deeplinkShortname);
        editor.commit();
    }

    public static String getDeeplinkShortname(Context context) {
        return MultiprocessPreferences.reader(context).getString("pref_key_deeplink_shortname", "");
    }

    public static void setFunnelEventFirstSessionSent(Context context, boolean sent) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_sent_funnel_event_first_session", sent);
        editor.commit();
    }

    public static boolean isFunnelEventFirstSessionSent(Context context) {
        // Defaults to false until true is stored through setFunnelEventFirstSessionSent.
        return MultiprocessPreferences.reader(context)
                .getBoolean("pref_key_sent_funnel_event_first_session", false);
    }

    /**
     * Stores the path without checking it. The getter returns an empty string only when the key is
     * absent.
     */
    public static void setUnityWallpaperPath(Context context, String path) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_unity_wallpaper_path", path);
        editor.commit();
    }

    public static String getUnityWallpaperPath(Context context) {
        return MultiprocessPreferences.reader(context).getString("pref_key_unity_wallpaper_path", "");
    }

    /**
     * The preview path and shortname use their own keys, so storing a preview leaves the applied
     * wallpaper's values unchanged.
     */
    public static void setUnityWallpaperPreviewPath(Context context, String path) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_unity_wallpaper_preview_path", path);
        editor.commit();
    }

    public static String getUnityWallpaperPreviewPath(Context context) {
        return MultiprocessPreferences.reader(context).getString("pref_key_unity_wallpaper_preview_path", "");
    }

    public static void setUnityWallpaperShortname(Context context, String shortname) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_unity_wallpaper_shortname", shortname);
        editor.commit();
    }

    public static String getUnityWallpaperShortname(Context context) {
        return MultiprocessPreferences.reader(context).getString("pref_key_unity_wallpaper_shortname", "");
    }

    public static void setUnityWallpaperPreviewShortname(Context context, String shortname) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("pref_key_unity_wallpaper_preview_shortname", shortname);
        editor.commit();
    }

    public static String getUnityWallpaperPreviewShortname(Context context) {
        return MultiprocessPreferences.reader(context).getString("pref_key_unity_wallpaper_preview_shortname", "");
    }

    public static void setHasSeenDetailScreenHandHint(Context context, boolean val) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("pref_key_has_seen_detail_screen_hand_hint", val);
        editor.commit();
    }

    public static boolean hasSeenDetailScreenHandHint(Context context) {
        // Defaults to false. The hand hint has its own key, separate from the wiggle hint.
        return MultiprocessPreferences.reader(context).getBoolean("pref_key_has_seen_detail_screen_hand_hint", false);
    }
}
