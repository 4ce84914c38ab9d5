/*
 * Stores the caller feature's flags and choices as key–value preferences, and each getter reads
 * the key its setter writes. Most values go to the default SharedPreferences with apply, which
 * updates memory at once and writes to disk in the background. The first-setup flag, the last
 * incoming number and the after-call dialog flag instead go through MultiprocessPreferences and
 * are committed. setCallerEnabled is the one setter with side effects: it starts or stops the
 * phone listener service before it records the flag.
 */
package com.privolor.caller;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privolor.helper.MultiprocessPreferences;
import com.privolor.utils.CooldownCounter;
import com.privolor.utils.WheelDateTracker;

public class CallerSettings {

    public static void saveFirstAskTimestamp(Context context, long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("key_pref_first_ask_for_activation_timestamp", timestamp).apply();
    }

    public static void saveActivationShortname(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_pref_caller_activation_shortname", shortname).apply();
    }

    public static void saveRewardedCallStatsUnlock(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_rewarded_call_stats_unlock", enabled).apply();
    }

    /**
     * Returns 0 when no timestamp has been saved, so callers can treat 0 as never asked.
     */
    public static long getFirstAskTimestamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("key_pref_first_ask_for_activation_timestamp", 0);
    }

    public static boolean isUnsupported(Context context) {
        // Always false, so the disabling branch of setCallerEnabled always stops the phone
        // listener.
        return false;
    }

    public static void setCallerEnabled(Context context, boolean enabled) {
        // The service calls run before the flag is saved, so anything they read through
        // isCallerEnabled still sees the previous value. Enabling also runs
        // WaveAppUtils.onCallerEnabled before the listener starts.
        if (enabled) {
            WaveAppUtils.onCallerEnabled(context);
            PhoneCallService.startPhoneListener(context);
        } else {
            if (!isUnsupported(context)) {
                PhoneCallService.disablePhoneListener(context);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_caller_enabled", enabled).apply();
    }

    public static void setFirstSetupComplete(Context context, boolean enabled) {
        // Written through the multiprocess writer and committed, unlike the apply-based keys, and
        // read back by isFirstSetupComplete through the same reader.
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("key_pref_caller_first_setup_complete", enabled);
        editor.commit();
    }

    public static boolean isRewardedCallStatsUnlocked(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_pref_rewarded_call_stats_unlock", false);
    }

    public static boolean isActivationStartup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_pref_caller_activation_startup", false);
    }

    public static boolean isCallerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_pref_caller_enabled", false);
    }

    public static boolean isFirstSetupComplete(Context context) {
        return MultiprocessPreferences.reader(context)
                .getBoolean("key_pref_caller_first_setup_complete", false);
    }

    public static String getLastIncomingNumber(Context context) {
        // Returns an empty string until saveLastIncomingNumber has stored a number.
        return MultiprocessPreferences.reader(context)
                .getString("key_pref_caller_last_incoming_number", "");
    }

    public static void saveActivationStartup(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_caller_activation_startup", enabled).apply();
    }

    public static boolean shouldAskDrawPermission(Context context) {
        // Defaults to true, so the overlay prompt counts as wanted until
        // saveAskDrawPermission(false) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_pref_caller_ask_draw_permission", true);
    }

    public static String getActivationShortname(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_pref_caller_activation_shortname", "");
    }

    public static void saveSelectedCallerTheme(Context context, String shortName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_pref_selected_caller_theme", shortName).apply();
    }

    public static String getSelectedCallerTheme(Context context) {
        // Empty until a theme is saved; the themes adapter compares this value with each theme's
        // shortname to mark the active card.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_pref_selected_caller_theme", "");
    }

    public static void saveLastIncomingNumber(Context context, String number) {
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putString("key_pref_caller_last_incoming_number", number);
        editor.commit();
    }

    public static void saveAskDrawPermission(Context context, boolean required) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_pref_caller_ask_draw_permission", required).apply();
    }

    public static WheelDateTracker getDailyAskCounter(Context context) {
        // Builds a new tracker on each call, always bound to the same key name, so separate
        // instances refer to one name.
        return new WheelDateTracker(context, "pref_caller_daily_ask_counter");
    }

    public static CooldownCounter getInitialAskCounter(Context context) {
        return new CooldownCounter(context, "pref_caller_initial_ask_counter");
    }

    public static void saveShowAfterCallDialog(Context context, boolean readyToShow) {
        // Committed through the multiprocess writer in the same way as the first-setup flag.
        MultiprocessPreferences.PreferenceWriter editor = MultiprocessPreferences.reader(context).edit();
        editor.putBoolean("key_pref_show_after_call_dialog", readyToShow);
        editor.commit();
    }
}
