/*
 * Static helpers with no state of their own. enablePremium and disablePremium write the purchase
 * flag and the ad-free setting together, and enabling also switches off the caller features and
 * the phone listener. hasPremiumAccess reads the purchase flag alongside a subscription check. Two
 * launchers start MainActivity: one into a cleared new task with a skip-ad extra, and one that
 * brings an existing instance to the top. The rest format intents and bundles for debugging,
 * compare bundles by content, delete directory trees and total an animation's frame times.
 */
package com.privolor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;

import com.privolor.ad.AdManager;
import com.privolor.caller.CallerSettings;
import com.privolor.caller.PhoneCallService;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.ui.activity.MainActivity;
import com.privolor.wallpaper.premium.SubscriptionPrefs;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class AppHelper {

    /**
     * Returns null for a null intent; otherwise the intent's own text plus its extras through
     * bundleToString, so an intent without extras ends in "Bundle[null]".
     */
    public static String intentToString(Intent intent) {
        return intent == null ? null : intent.toString() + " " + bundleToString(intent.getExtras());
    }


    /**
     * Passes false to both the purchase flag and the ad-free setting. It reverses only part of
     * enablePremium, since it leaves the caller settings and the phone listener untouched.
     */
    public static void disablePremium(Context context) {
        AppPreferences.setPremiumPurchased(context, false);
        AdManager.setAdFree(context, false);
    }

    /**
     * Looks the package up by name with no flags. A NameNotFoundException means the app is not
     * installed, so ai stays null and the result is false. An app that is installed but disabled
     * also gives false through ai.enabled.
     */
    public static boolean isGooglePhotosEnabled(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo("com.google.android.apps.photos", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }

        return ai != null && ai.enabled;

    }

    /**
     * True when either the subscription check or the one-time purchase flag is set; the purchase
     * flag is read only when the subscription check is false.
     */
    public static boolean hasPremiumAccess(Context context) {
        return SubscriptionPrefs.isAllowSubscription(context) || AppPreferences.isPremiumPurchased(context);
    }

    public static void openMainWithoutAd(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the target task, so MainActivity starts as its only
        // activity. NEW_TASK also lets this be called from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("extra_skip_startup_ad", true);
        context.startActivity(i);
    }

    public static void openMainFresh(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, if MainActivity is already in the task, the activities
        // above it are finished and the existing instance receives the intent in onNewIntent
        // instead of being recreated.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Construct a string representation of the contents of a Bundle. Each field is labeled
     * and the result is adequate for debugging, most useful for small bundles.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Bundle[");
        // A null bundle gives "Bundle[null]" and an empty one gives "Bundle[]".
        if (bundle == null) {
            buffer.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                // The first flag puts ", " only between entries, in keySet order; for example
                // {a=1, b=[1,2]} gives "Bundle[a=1, b=[1, 2]]".
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(key).append('=');
                Object value = bundle.get(key);
                // Arrays are printed through Arrays.toString so their elements appear; an array's
                // own toString gives only its type and hash.
                if (value instanceof int[]) {
                    buffer.append(Arrays.toString((int[])value));
                } else if (value instanceof byte[]) {
                    buffer.append(Arrays.toString((byte[])value));
                } else if (value instanceof boolean[]) {
                    buffer.append(Arrays.toString((boolean[])value));
                } else if (value instanceof short[]) {
                    buffer.append(Arrays.toString((short[])value));
                } else if (value instanceof long[]) {
                    buffer.append(Arrays.toString((long[])value));
                } else if (value instanceof float[]) {
                    buffer.append(Arrays.toString((float[])value));
                } else if (value instanceof double[]) {
                    buffer.append(Arrays.toString((double[])value));
                } else if (value instanceof String[]) {
                    buffer.append(Arrays.toString((String[])value));
                } else if (value instanceof CharSequence[]) {
                    buffer.append(Arrays.toString((CharSequence[])value));
                } else if (value instanceof Parcelable[]) {
                    buffer.append(Arrays.toString((Parcelable[])value));
                } else if (value instanceof Bundle) {
                    // Nested bundles recurse, so their contents appear inline in the same format.
                    buffer.append(bundleToString((Bundle) value));
                } else {
                    buffer.append(value);
                }
                first = false;
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == null && b == null) {
            return true;
        }

        // Once the both-null case is out of the way, XOR is true exactly when one side is null.
        if (a == null ^ b == null) {
            return false;
        }

        // Equal sizes, plus every key of a being matched in b below, means the two key sets are
        // the same.
        if (a.size() != b.size()) {
            return false;
        }

        for (String key : a.keySet()) {
            Object valueA = a.get(key);
            Object valueB = b.get(key);

            if (valueA instanceof Bundle && valueB instanceof Bundle) {
                if (!bundlesEqual((Bundle) valueA, (Bundle) valueB)) {
                    return false;
                }
            } else if (valueA == null) {
                // get returns null both for a missing key and for a stored null, so containsKey is
                // needed to tell the two apart.
                if (valueB != null || !b.containsKey(key)) {
                    return false;
                }
            } else if (!Arrays.deepEquals(new Object[]{valueA}, new Object[]{valueB})) {
                return false;
            }
        }

        return true;

    }

    public static boolean deleteRecursively(File file){
        // Children are removed first because File.delete fails on a directory that is not empty.
        // The result reports only whether this file itself was deleted.
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);

        return file.delete();
    }

    public static <E> boolean isNullOrEmpty(Collection<E> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Sets the purchase flag and the ad-free setting to true, then switches off the caller
     * feature, the after-call dialog setting and the phone listener.
     */
    public static void enablePremium(Context context) {
        AppPreferences.setPremiumPurchased(context, true);
        AdManager.setAdFree(context, true);
        CallerSettings.setCallerEnabled(context, false);
        CallerSettings.saveShowAfterCallDialog(context, false);
        PhoneCallService.disablePhoneListener(context);
    }

    /**
     * Tells the screens on the bus that ads are now off, as after an ad-free change, so they
     * redraw without ads.
     */
    public static void notifyProUnlocked(Context context) {
        BusUtils.getBus().post(new AdManager.AdFreeChanged());
    }

    /**
     * Sums each frame's duration in milliseconds; three frames of 100 ms give 300, and no frames
     * give 0.
     */
    public static int getAnimationDuration(AnimationDrawable mAni) {
        int timeBetweenChangeDurationMS = 0;
        for (int i = 0; i < mAni.getNumberOfFrames(); i++) {
            int frame = mAni.getDuration(i);
            timeBetweenChangeDurationMS += frame;
        }
        return timeBetweenChangeDurationMS;
    }

}
