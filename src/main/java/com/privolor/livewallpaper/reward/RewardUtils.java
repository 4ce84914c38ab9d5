/*
 * Keeps reward timestamps and the daily theme rotation in the private "rewards" SharedPreferences
 * file, always opened through the application context. grantThemes reads the grant counter, picks
 * a theme by counter modulo list size, stores the shortname, time and counter together, and hands
 * the theme to OnboardingPrefs. isRewardEnabled and its aliases then read the stored time back.
 * Every getter has a default for a missing key, so any getter may be called before its matching
 * setter.
 */
package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.data.AppAttrib;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reward times and the daily theme reward. Once every 24 hours grantThemes makes the next of the
 * granted themes free (the rewarded shortname); for the 24 hours after a grant the reward offers
 * (discount, video unlock) are on.
 */
public class RewardUtils {

    private static final String PREFS = "rewards";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_CLAIM_TIME = "last_claim_time";
    private static final String KEY_LAST_REWARD_TIME = "last_reward_time";
    private static final String KEY_REWARD_DAY = "reward_day";
    private static final String KEY_REWARDED_SHORTNAME = "rewarded_shortname";
    private static final String KEY_PENDING_ICON = "pending_reward_icon";
    /**
     * Length of the offer window after each grant, and also the minimum gap between two grants,
     * since grantThemes refuses to grant while the window is open.
     */
    private static final long REWARD_WINDOW = TimeUnit.HOURS.toMillis(24);

    /** A reward waiting for the user's confirmation. */
    public static class PendingReward {
        private final Context context;
        public final String icon;

        PendingReward(Context context) {
            this.context = context;
            // Read once at construction, so later changes to the stored icon do not reach this
            // object. Falls back to RewardType.BELL's name when nothing is pending.
            this.icon = prefs(context).getString(KEY_PENDING_ICON, RewardType.BELL.name);
        }

        public void clear() {
            // Removes only the stored key; the icon field of this object keeps its value.
            prefs(context).edit().remove(KEY_PENDING_ICON).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** -1 until setFirstLaunchTime is called. */
    public static long getFirstLaunchTime(Context context) {
        return prefs(context).getLong(KEY_FIRST_LAUNCH_TIME, -1);
    }

    public static void setFirstLaunchTime(Context context, long millis) {
        prefs(context).edit().putLong(KEY_FIRST_LAUNCH_TIME, millis).apply();
    }

    /** The onboarding reward timers count from the first launch. */
    public static long getRewardsStartMillis(Context context) {
        return getFirstLaunchTime(context);
    }

    public static void setLastClaimTime(Context context, long millis) {
        prefs(context).edit().putLong(KEY_LAST_CLAIM_TIME, millis).apply();
    }

    /** Time of the last daily theme grant, 0 if none. */
    public static long getLastRewardTime(Context context) {
        return prefs(context).getLong(KEY_LAST_REWARD_TIME, 0);
    }

    /** Number of daily theme grants so far. */
    public static int getRewardDay(Context context) {
        return prefs(context).getInt(KEY_REWARD_DAY, 0);
    }

    /**
     * Once the 24 hours after the last grant are over, makes the next theme of the list (one per
     * day, in turn) the rewarded one. Does nothing inside the window or for an empty list.
     */
    public static void grantThemes(Context context, List<AppAttrib> themes) {
        // The window check means repeated calls, such as one on every launch, grant at most once
        // per 24 hours. A null or empty list leaves the counter unchanged.
        if (themes == null || themes.isEmpty() || isRewardEnabled(context)) return;
        int day = getRewardDay(context);
        // Rotation by counter: with three themes and day 4, the index is 4 % 3 = 1 (the second
        // theme) and the stored counter becomes 5. A list that changes size between calls shifts
        // which theme comes next.
        AppAttrib theme = themes.get(day % themes.size());
        // One editor writes all three keys, so readers never see a new shortname paired with the
        // old time; apply updates memory at once and writes to disk later.
        prefs(context).edit()
                .putString(KEY_REWARDED_SHORTNAME, theme.shortname)
                .putLong(KEY_LAST_REWARD_TIME, System.currentTimeMillis())
                .putInt(KEY_REWARD_DAY, day + 1)
                .apply();
        // Runs after the prefs edit and passes the chosen theme on to the onboarding preferences.
        OnboardingPrefs.setCurrentReward(context, theme);
    }

    /** Shortname of the theme that is free as the current reward, "" if none. */
    public static String getRewardedShortname(Context context) {
        return prefs(context).getString(KEY_REWARDED_SHORTNAME, "");
    }

    public static String getRewardedTheme(Context context) {
        return getRewardedShortname(context);
    }

    public static String getCurrentShortname(Context context) {
        return getRewardedShortname(context);
    }

    public static String getCurrentRewardShortname(Context context) {
        return getRewardedShortname(context);
    }

    public static String getUnlockedShortname(Context context) {
        return getRewardedShortname(context);
    }

    /** True during the 24 hours after the last theme grant. */
    public static boolean isRewardEnabled(Context context) {
        long last = getLastRewardTime(context);
        // last > 0 excludes the never-granted default. Example: a grant at t gives true for a
        // check at t + 23 h and false at t + 24 h. A clock set back before t makes the difference
        // negative, which also counts as inside the window.
        return last > 0 && System.currentTimeMillis() - last < REWARD_WINDOW;
    }

    public static boolean isRewardAvailable(Context context) {
        return isRewardEnabled(context);
    }

    public static boolean isDiscountAvailable(Context context) {
        return isRewardEnabled(context);
    }

    public static boolean isVideoUnlockAvailable(Context context) {
        return isRewardEnabled(context);
    }

    public static PendingReward getRewardInfo(Context context) {
        // Each call builds a fresh PendingReward, which reads the currently stored icon.
        return new PendingReward(context);
    }

    public static PendingReward getPendingState(Context context) {
        return new PendingReward(context);
    }
}
