/*
 * Logs deep-link events through an app events logger held in a static weak reference. Each event
 * is tagged with the link name and a "1" or "0" first-session flag. handleDeepLink skips a link
 * equal to the previous one; otherwise it logs a received event, stores the link and increments
 * the deep-link cooldown.
 */
package com.privolor;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.privolor.logging.CrashReporter;
import com.privolor.statistics.UserActivity;

import java.lang.ref.WeakReference;

public class DeepLinkManager {

    static WeakReference<AppEventsLogger> logger;
    public static String lastDeepLink = null;


    public static void logDeepLinkEvent(Context context, String logEventname, String shortLinkString) {
        try {
            // The logger is recreated whenever the weak reference has been cleared. The second
            // check returns early if it still yields nothing.
            if (logger == null || logger.get() == null) {
                logger = new WeakReference<>(AppEventsLogger.newLogger(context.getApplicationContext()));
            }
            if (logger == null || logger.get() == null) {
                CrashReporter.log("DeepLinkManager", "Facebook AppEventsLogger is null. Probably application context missing.");
                return;
            }

            String isFirstInstall = String.valueOf(UserActivity.getInstance(context).isFirstSessionForDeepLink2() ? 1 : 0);

            Bundle bundle = new Bundle();
            bundle.putString("shortName",shortLinkString);
            bundle.putString("firstInstall",isFirstInstall);

            logger.get().logEvent(logEventname, bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void handleDeepLink(Context context, String shortLinkString) {
        // Only back-to-back repeats are skipped: links A, B, A log three events. A null link never
        // sets a non-null last link, so each null is logged.
        if (lastDeepLink == null || !lastDeepLink.equals(shortLinkString)) {
            String eventName = "Deep_Linked_LW_Received";
            logDeepLinkEvent(context, eventName,shortLinkString);
            lastDeepLink = shortLinkString;
            UserActivity.getInstance(context).getDeepLinkCounter().incrementCooldown();
        }
    }
}
