/*
 * Sends two analytics events through the FirebaseAnalytics instance obtained once in the
 * constructor. Each event has its own try block, so any exception goes to CrashReporter instead of
 * the caller.
 */
package com.privolor.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.logging.CrashReporter;

public class FirebaseEventLogger {

    private FirebaseAnalytics firebaseAnalytics;

    public FirebaseEventLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sends screen_premium_offer with its action fixed to "click".
     */
    public void logPremiumOfferShown() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "click");
            firebaseAnalytics.logEvent("screen_premium_offer", bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * The SKU is sent under the generic "value" key.
     */
    public void logSubscriptionPurchase(String sku) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("value", sku);
            firebaseAnalytics.logEvent("subscription_purchase_completed", bundle);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
