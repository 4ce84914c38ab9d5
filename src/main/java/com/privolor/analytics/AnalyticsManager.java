/*
 * Subscribes to the bus and forwards each posted AnalyticsEvent to the analytics SDKs whose
 * feature flags allow it. init first posts a ReleaseRequest, which any already registered manager
 * answers before unregistering. Only then does it build and register the new manager. The
 * constructor creates the Google tracker and the Facebook logger only when their flags are on, but
 * always gets a Firebase instance. onAnalyticsEvent then uses the shape of the event to choose
 * between the category path and the name/Bundle path.
 */
package com.privolor.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.feature.Config;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

public class AnalyticsManager {
    static boolean released = false;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebookLogger;

    private AnalyticsManager(Context context) {
        CrashReporter.log("AnalyticsManager", "Constructor ");
        BusUtils.getBus().register(this);
        if (Config.ANALYTICS_GOOGLE.isEnabled()) {
            //  -----------Google Analytics------------------------
            googleTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
            googleTracker.enableExceptionReporting(true);
            googleTracker.enableAdvertisingIdCollection(true);
            googleTracker.enableAutoActivityTracking(true);
        }
        if (Config.SDK_FACEBOOK.isEnabled()) {
            //  -----------Facebook Analytics------------------------
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context);
            }
            if (Config.ANALYTICS_FACEBOOK.isEnabled()) {
                facebookLogger = AppEventsLogger.newLogger(context);
            }
        }

        //  -----------Firebase Analytics------------------------
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static boolean init(final Context context) {
        // Must run before the constructor registers this instance, or the new manager would answer
        // its own ReleaseRequest and unregister itself at once.
        boolean released = checkReleased();
        new AnalyticsManager(context);
        return released;
    }

    private static boolean checkReleased() {
        released = false;
        BusUtils.getBus().post(new ReleaseRequest(new FinishCallback<Boolean>() {
            @Override
            public void finish(Boolean isReleased) {
                CrashReporter.log("AnalyticsManager", "released " + isReleased);
                released = isReleased;
            }
        }));
        // Holds a reply only if a subscriber ran the callback during post; when no earlier manager
        // is registered, nobody answers and false is returned.
        return released;
    }

    @Subscribe
    public void isInit(InitRequest request) {
        if (request != null && request.callback != null) {
            request.callback.finish(true);
        }
    }

    public void onDestroy() {
        CrashReporter.log("AnalyticsManager", "onDestroy ");
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public void onRelease(ReleaseRequest request) {
        if (request != null && request.callback != null) {
            request.callback.finish(true);
        }
        // Unregisters after answering, so this instance stops receiving events and the manager
        // built next by init takes over.
        onDestroy();
    }

    /**
     * Matched as substrings of the lowercased category, on the Google path only, so a category
     * such as "ThemeScreen" is dropped because it contains "screen".
     */
    public static List<String> bannedEvents = Arrays.asList("session", "screen", "ads", "tap", "keyboardopen", "wavefirstopen", "gif");
    static List<String> bannedPrefixes = Arrays.asList("");
    private Tracker googleTracker;

    /**
     * Bypasses the bus and the feature flags, sending the value under the key "value" to a
     * directly fetched Firebase instance; any failure is swallowed.
     */
    public static void logFirebaseEvent(Context context, String eventName, String value) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception ignored) {

        }
    }

    @Subscribe
    public void onAnalyticsEvent(final AnalyticsEvent event) {
        Bundle bundle = event.params;

        // Legacy shape: any event missing either name or params goes to Facebook and Google, never
        // to Firebase.
        if (bundle == null || event.name == null) {
            if (Config.ANALYTICS_FACEBOOK.isEnabled()) {
                try {
                    Bundle params = new Bundle();
                    if (event.action != null) {
                        params.putString("action", event.action);
                    }
                    if (event.label != null) {
                        params.putString("label", event.label);
                    }
                    if (event.category == null) {
                        // Falls back to name so that a name-only event still gets a Facebook event
                        // name; this also changes the category seen by the Google check below.
                        event.category = event.name;
                    }
                    // Any exception here is reported through CrashReporter and does not stop the
                    // Google step.
                    facebookLogger.logEvent(event.category, params);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
            if (Config.ANALYTICS_GOOGLE.isEnabled()) {
                try {
                    for (String bannedEvent : bannedEvents) {
                        if (event.category.toLowerCase().contains(bannedEvent)) {
                            CrashReporter.log("AnalyticsManager", "banned event " + event);
                            // Returns before the Google hit is sent; the Facebook step above has
                            // already run for this event.
                            return;
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
                //  -----------Google Analytics------------------------
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(event.category)
                        .setAction(event.action)
                        .setLabel(event.label)
                        .build());
            }
            return;
        }

        //  -----------Firebase Analytics------------------------
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event.name, bundle);
        }

        //  -----------Facebook Analytics------------------------
        if (facebookLogger != null) {
            // A double stored under valueToSum becomes Facebook's summed value, and the whole
            // Bundle, that key included, is also sent as parameters.
            if (event.params.containsKey("valueToSum")) {
                facebookLogger.logEvent(event.name, event.params.getDouble("valueToSum"), event.params);
            } else {
                facebookLogger.logEvent(event.name, event.params);
            }
        }
    }

    public static class InitRequest {
        /**
         * Stays null unless it is set from within this package, since there is no constructor;
         * isInit ignores requests without a callback.
         */
        FinishCallback<Boolean> callback;

    }

    public static class ReleaseRequest {
        FinishCallback<Boolean> callback;

        public ReleaseRequest(FinishCallback<Boolean> callback) {
            this.callback = callback;
        }
    }
}
