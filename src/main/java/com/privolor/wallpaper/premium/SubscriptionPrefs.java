/*
 * Stores the premium-related flags and the subscribe-screen wallpaper name as key/value
 * preferences, with one static setter and getter per key. Each writer opens an editor through
 * MultiprocessPreferences, puts one value and commits. Readers fall back to false, or to an empty
 * string, when a key was never written. Marking a user premium also records that the trial is
 * used, so in this class the trial-exhausted flag only ever changes from false to true.
 */
package com.privolor.wallpaper.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privolor.helper.MultiprocessPreferences;

public class SubscriptionPrefs {

    public static void setAllowSubscription(Context context, boolean isAllowed){
        MultiprocessPreferences.PreferenceWriter prefs =
                MultiprocessPreferences.reader(context).edit();
        prefs.putBoolean("key_allow_subscription", isAllowed);
        prefs.commit();
    }

    public static boolean isTrialExhausted(Context context){

        return MultiprocessPreferences.reader(context).getBoolean("not_entitled_to_trial_anymore", false);
    }


    /**
     * Setting premium to true also calls markTrialUsed. Setting it to false leaves the trial flag
     * as it was, so a lapsed subscriber still reads as trial-exhausted.
     */
    public static void setPremiumUser(Context context, boolean isPremiumUser){
        MultiprocessPreferences.PreferenceWriter prefs =
                MultiprocessPreferences.reader(context).edit();
        prefs.putBoolean("key_premium_user", isPremiumUser);
        prefs.commit();

        if (isPremiumUser) markTrialUsed(context);

    }

    /**
     * Checks whether the key exists in the default SharedPreferences, not what it holds, so a
     * stored false still returns true.
     */
    public static boolean hasAllowSubscriptionSet(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.contains("key_allow_subscription");
    }

    public static boolean isPremiumUser(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("key_premium_user", false);
    }

    public static boolean isAllowSubscription(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("key_allow_subscription", false);
    }

    /**
     * Only ever writes true; nothing in this class sets the flag back to false.
     */
    public static void markTrialUsed(Context context){

        MultiprocessPreferences.PreferenceWriter prefs =
                MultiprocessPreferences.reader(context).edit();
        prefs.putBoolean("not_entitled_to_trial_anymore" , true);
        prefs.commit();
    }

    public static void setApplyWallpaperAfterSubscribe(Context context, boolean allow) {
        MultiprocessPreferences.PreferenceWriter prefs =
                MultiprocessPreferences.reader(context).edit();
        prefs.putBoolean("key_apply_wallpaper_after_subscribe", allow);
        prefs.commit();
    }

    public static void setSubscribeScreenWallpaper(Context context, String shortname) {
        MultiprocessPreferences.PreferenceWriter prefs =
                MultiprocessPreferences.reader(context).edit();
        prefs.putString("key_wallpaper_shortname_subscribe_screen", shortname);
        prefs.commit();
    }

    public static String getSubscribeScreenWallpaper(Context context) {
        // Returns an empty string, not null, when no wallpaper name has been stored.
        return MultiprocessPreferences.reader(context).getString("key_wallpaper_shortname_subscribe_screen", "");
    }

    public static boolean isApplyWallpaperAfterSubscribe(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean("key_apply_wallpaper_after_subscribe", false);
    }

}
