/*
 * Persists onboarding state in two stores. Click flags, color, main feature, purchased wallpaper
 * shortnames and a test deeplink counter live in default SharedPreferences. The theme config,
 * keyboard and paired wallpaper shortnames, current reward, reward items and onboarding start time
 * go through MultiprocessPreferences. Objects are stored as Gson JSON strings and parsed again on
 * every read, so each getter and setter pair must agree on key and type. Derived reads such as
 * getPairedLw and isWallpaperPurchased build on getThemeConfig and the stored shortnames, and
 * updateRewardTimers schedules a reward list passed in by the caller.
 */
package com.privolor.livewallpaper.onboarding.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.app.ThemeFolderManager;
import com.privolor.data.AppAttrib;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.livewallpaper.onboarding.data.ConfigResponse;
import com.privolor.livewallpaper.reward.RewardItem2;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.utils.StringUtils;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OnboardingPrefs {

    /**
     * Each click flag defaults to false, and every matching set method in this class only ever
     * writes true, so through this class a flag cannot be reset once set.
     */
    public static boolean isGetKeyboardClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_get_keyboard", false);
    }

    public static boolean isHomeApplyKeyboardClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_home_apply_keyboard", false);
    }

    public static boolean isHomeApplyWallpaperClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_home_apply_wallpaper", false);
    }

    public static boolean isExitApplyLwClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_popup_exit_apply_lw", false);
    }

    public static boolean isSetKeyboardClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_keyboard", false);
    }

    public static boolean isSetWallpaperClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_wallpaper", false);
    }

    public static boolean hasAppliedSomeWlp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_applied_some_wlp", false);
    }

    public static void setHasAppliedSomeWlp(Context context, boolean newValue) {
        // apply queues the disk write and returns at once, while the new value is already visible
        // to later reads in this process.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_applied_some_wlp", newValue).apply();
    }

    public static void setFromDeeplinking(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFromDeeplinking", newValue).apply();
    }

    public static void setColor(Context context, String type) {
        // A type that StringUtils.isEmpty rejects is dropped, leaving the previously stored color
        // in place.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        // commit writes synchronously, unlike the apply calls used for the default preferences
        // elsewhere here, so the color is on disk when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("color", type).commit();
    }

    public static boolean isRemindWallpaperShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_notif_remind_wallpaper_shown", false);
    }

    public static boolean isWallpaperPurchased(Context context) {
        String wallpaperShortname = getPairedWallpaperShortname(context);
        // Without a paired wallpaper shortname there is nothing to check, so this answers false
        // without consulting ThemeFolderManager.
        if (StringUtils.isEmpty(wallpaperShortname)) return false;
        // For example, shortname "ocean" checks package "com.privolor.livewallpaper.ocean".
        String themePkgName = "com.privolor.livewallpaper." + wallpaperShortname;
        return ThemeFolderManager.isThemeValid(context, themePkgName, wallpaperShortname);
    }

    public static Set<String> getPurchasedWlpShortnames(Context context) {
        // The returned set belongs to SharedPreferences and must not be changed in place;
        // addPurchasedWlpShortname shows the copy-then-save pattern for updates.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("already_purchased_wlps_shortnames", new HashSet<>());
    }

    public static String getColor(Context context) {
        // "nocolor" is returned until setColor has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("color", "nocolor");
    }

    public static String getMainFeature(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mainfeature", "");
    }

    public static AppAttrib getCurrentReward(Context context) {
        // The "{}" default parses to an AppAttrib with field defaults, not to AppAttrib.EMPTY.
        String jsonString = MultiprocessPreferences.reader(context).getString("key_pref_current_reward", "{}");
        Gson gson = new Gson();
        AppAttrib reward = AppAttrib.EMPTY;
        try {
            // AppAttrib.EMPTY is kept only when parsing throws; a stored JSON null, which
            // setCurrentReward(null) produces, parses to a null result.
            reward = gson.fromJson(jsonString, AppAttrib.class);
        } catch (Exception ignored) {}
        return reward;
    }

    public static String getKeyboardThemeShortname(Context context) {
        return MultiprocessPreferences.reader(context).getString("key_pref_keyboard_theme_shortname", "");
    }

    public static long getOnboardingStartMillis(Context context) {
        // Reads 0 until setOnboardingStartMillis has stored a time.
        return MultiprocessPreferences.reader(context).getLong("key_pref_onboarding_start_millis", 0L);
    }

    public static String getPairedWallpaperShortname(Context context) {
        return MultiprocessPreferences.reader(context).getString("key_pref_paired_wallpaper_shortname", "");
    }

    public static AppAttrib getPairedLw(Context context) {
        ConfigResponse config = getThemeConfig(context);
        // A paired live wallpaper counts only when the config holds one with a non-empty
        // shortname; otherwise callers get AppAttrib.EMPTY rather than null.
        boolean pairedLwExists = config != null && config.pairedLW != null && StringUtils.isNotEmpty(config.pairedLW.shortname);
        return pairedLwExists ? config.pairedLW : AppAttrib.EMPTY;
    }

    public static List<RewardItem2> getRewardItems(Context context) {
        String json = MultiprocessPreferences.reader(context).getString("key_pref_reward_items", "[]");
        Gson g = new Gson();
        // The anonymous TypeToken subclass keeps the List<RewardItem2> element type, which erasure
        // would otherwise lose, so Gson builds RewardItem2 objects.
        Type listType = new TypeToken<List<RewardItem2>>() {
        }.getType();
        // With nothing stored the "[]" default yields an empty list; unlike getThemeConfig there
        // is no catch here, so malformed stored JSON throws to the caller.
        return g.fromJson(json, listType);
    }

    public static int getTestDeeplinkCount(Context context) {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultSharedPrefs.getInt("key_pref_test_deeplink_count", 0);
    }

    public static ConfigResponse getThemeConfig(Context context) {
        // This fresh instance is what callers get when reading or parsing throws.
        ConfigResponse config = new ConfigResponse();
        try {
            String json = MultiprocessPreferences.reader(context).getString("key_pref_theme_config", "{}");
            Gson g = new Gson();
            config = g.fromJson(json, ConfigResponse.class);
        } catch (Exception ignored) {}
        // fromJson returns null for a stored JSON null, so this line makes the result non-null on
        // every path.
        if (config == null) config = new ConfigResponse();
        return config;
    }

    public static void setApplyWallpaperClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_apply_wallpaper", true).apply();
    }

    public static void setGetKeyboardClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_get_keyboard", true).apply();
    }

    public static void setHomeApplyKeyboardClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_home_apply_keyboard", true).apply();
    }

    public static void setHomeApplyWallpaperClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_home_apply_wallpaper", true).apply();
    }

    public static void setExitApplyLwClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_popup_exit_apply_lw", true).apply();
    }

    public static void setSetKeyboardClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_keyboard", true).apply();
    }

    public static void setSetWallpaperClicked(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_wallpaper", true).apply();
    }

    public static void setRemindWallpaperShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_notif_remind_wallpaper_shown", true).apply();
    }

    public static boolean isApplyWallpaperClicked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_apply_wallpaper", false);
    }

    public static void setUserDownloadedLw(Context context, boolean newUserDownloadedLw) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_user_downloaded_lw", newUserDownloadedLw).apply();
    }

    public static boolean isUserDownloadedLw(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_user_downloaded_lw", false);
    }

    public static void setPairedWallpaperShortname(Context context, String pairedLwShortname) {
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putString("key_pref_paired_wallpaper_shortname", pairedLwShortname);
        writer.commit();
    }

    public static boolean isLiveWallpaperFeature(Context context) {
        // Calling equals on the literal means the empty default from getMainFeature simply gives
        // false.
        boolean isLw = "lw".equals(getMainFeature(context));
        return isLw;
    }

    public static void setCurrentReward(Context context, AppAttrib currentReward) {
        String json = new Gson().toJson(currentReward);
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putString("key_pref_current_reward", json);
        writer.commit();
    }

    public static void setRewardItems(Context context, List<RewardItem2> rewardItems) {
        String json = new Gson().toJson(rewardItems);
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putString("key_pref_reward_items", json);
        writer.commit();
    }

    public static void incrementTestDeeplinkCount(Context context) {
        // Read, increment and write are separate steps; for example a stored 2 becomes 3, and with
        // nothing stored the first call writes 1.
        int currentCount = getTestDeeplinkCount(context);
        currentCount++;
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the new count is on disk before this returns.
        defaultSharedPrefs.edit().putInt("key_pref_test_deeplink_count", currentCount).commit();
    }

    // The first reward unlocks 20 minutes after the rewards start, each following one 24 hours after the previous.
    public static List<RewardItem2> updateRewardTimers(Context context, List<RewardItem2> rewardItems) {
        // Mutates the given items in place and returns the same list; an empty list passes through
        // unchanged. Example: with rewards starting at S, item 0 unlocks at S+20m, item 1 at
        // S+24h20m, item 2 at S+48h20m; at now = S+25h items 0 and 1 are unlocked and item 2 is
        // not.
        long now = System.currentTimeMillis();
        long extra24Hours = TimeUnit.HOURS.toMillis(24);
        long firstStart = RewardUtils.getRewardsStartMillis(context) + TimeUnit.MINUTES.toMillis(20);

        if (rewardItems.size() > 0) {
            RewardItem2 reward0 = rewardItems.get(0);
            // A stored unlock time is kept, so only an item 0 without one takes firstStart.
            if (reward0.unlockTimeMillis == 0) {
                reward0.unlockTimeMillis = firstStart;
            }
            // Item 0's flag compares now with firstStart, not with its stored unlock time, and
            // uses >= while later items use a strict >.
            reward0.unlocked = now >= firstStart;
        }

        if (rewardItems.size() > 1) {
            for (int i = 1; i < rewardItems.size(); i++) {
                RewardItem2 rewardPrev = rewardItems.get(i - 1);
                RewardItem2 rewardCurrent = rewardItems.get(i);
                // A later item's stored time is never moved, so a new rewards start only
                // reschedules items that still have no time.
                if (rewardPrev.unlockTimeMillis > 0 && rewardCurrent.unlockTimeMillis <= 0) { // fresh start
                    rewardCurrent.unlockTimeMillis = rewardPrev.unlockTimeMillis + extra24Hours;
                }
                // Items still without a time keep whatever unlocked value they already had.
                if (rewardCurrent.unlockTimeMillis > 0) {
                    rewardCurrent.unlocked = now > rewardCurrent.unlockTimeMillis;
                }
            }
        }

        return rewardItems;
    }

    public static void setKeyboardThemeShortname(Context context, String keyboardThemeShortname) {
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putString("key_pref_keyboard_theme_shortname", keyboardThemeShortname);
        writer.commit();
    }

    public static void setThemeConfig(Context context, ConfigResponse rewardRes) {
        String json = new Gson().toJson(rewardRes);
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putString("key_pref_theme_config", json);
        writer.commit();
    }

    public static void setOnboardingStartMillis(Context context, long onboardingStartMillis) {
        MultiprocessPreferences.PreferenceWriter writer = MultiprocessPreferences.reader(context).edit();
        writer.putLong("key_pref_onboarding_start_millis", onboardingStartMillis);
        writer.commit();
    }

    public static void addPurchasedWlpShortname(Context context, String shortname) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The set returned by getStringSet must not be modified in place, so work on a copy.
        Set<String> purchasedWlps = new HashSet<>(prefs.getStringSet("already_purchased_wlps_shortnames", new HashSet<>()));
        // Adding a shortname already in the set leaves it unchanged, so repeat calls store it
        // once.
        purchasedWlps.add(shortname);
        prefs.edit().putStringSet("already_purchased_wlps_shortnames", purchasedWlps).apply();
    }

}
