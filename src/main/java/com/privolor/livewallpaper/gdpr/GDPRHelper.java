/*
 * Decides and stores the privacy settings used by ads and analytics. The country comes from the
 * SIM, the network or the locale. It decides whether consent is required (the GDPR list) and
 * whether data processing is limited (US). All choices live in one preferences file. checkConsent
 * drives the consent dialog, and setConsentAccepted both saves the answer and wakes the waiting
 * stream; tracking changes are passed straight to the Facebook SDK.
 */
package com.privolor.livewallpaper.gdpr;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.privolor.logging.CrashReporter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The user's privacy choices: consent to personalized ads (asked only where the GDPR applies, the
 * EEA and the UK), the ad opt-out from "My data", and the tracking opt-out. Ads are personalized
 * only with consent and without the opt-out; CCPA users (US) get restricted data processing.
 */
public class GDPRHelper {

    public enum GdprStatus {
        /** Consent is required and the user has not answered yet. */
        ASK_USER,
        /** The user has answered. */
        ANSWERED,
        /** No consent needed in this country. */
        NOT_REQUIRED
    }

    /**
     * Renaming these would lose every stored choice.
     */
    private static final String PREFS = "gdpr_prefs";
    private static final String KEY_CONSENT_ACCEPTED = "consent_accepted";
    private static final String KEY_NON_PERSONALIZED_ADS = "non_personalized_ads";
    private static final String KEY_DATA_TRACKING = "data_tracking_enabled";

    /**
     * Lower-case ISO 3166 codes, matching what getCountry returns.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no", "gb"));

    /** Answers given to the consent dialog. */
    private static final Subject<GdprStatus> answers = PublishSubject.<GdprStatus>create().toSerialized();

    /**
     * Cleared by release, after which checkConsent emits nothing.
     */
    private Application application;

    public GDPRHelper(Application application) {
        this.application = application;
    }

    /**
     * Emits the consent state and completes once consent is settled: ASK_USER when consent is
     * required and not given yet (the caller then shows the dialog), followed by ANSWERED when the
     * answer arrives through setConsentAccepted.
     */
    public Observable<GdprStatus> checkConsent() {
        // defer reads the preferences at subscription time, so each subscriber sees the current
        // state.
        return Observable.defer(() -> {
            Application app = application;
            if (app == null) return Observable.<GdprStatus>empty();
            if (!isConsentRequired(app)) return Observable.just(GdprStatus.NOT_REQUIRED);
            if (prefs(app).contains(KEY_CONSENT_ACCEPTED)) return Observable.just(GdprStatus.ANSWERED);
            // answers is a hot PublishSubject, so only an answer given after this subscription
            // ends the stream, and take(1) completes on the first one. Serializing the subject
            // lets setConsentAccepted emit from any thread.
            return Observable.just(GdprStatus.ASK_USER).concatWith(answers.take(1));
        });
    }

    public void release() {
        application = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Lower-case country of the SIM, else of the network, else of the locale. */
    private static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Example: an empty SIM country and network "DE" give "de". With neither, the locale
        // country is used, and an empty result matches no rule.
        String country = tm == null ? null : tm.getSimCountryIso();
        if ((country == null || country.isEmpty()) && tm != null) country = tm.getNetworkCountryIso();
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        // Locale.US keeps the lower-casing independent of the device language.
        return country == null ? "" : country.toLowerCase(Locale.US);
    }

    public static boolean isGdprApplicable(Context context) {
        return GDPR_COUNTRIES.contains(getCountry(context));
    }

    public static boolean isConsentRequired(Context context) {
        return isGdprApplicable(context);
    }

    public static boolean isCcpaUser(Context context) {
        return "us".equals(getCountry(context));
    }

    /** True when ads may be personalized. */
    public static boolean hasConsent(Context context) {
        SharedPreferences prefs = prefs(context);
        // The opt-out wins over consent. Example: a "de" user who accepted but opted out gets
        // false, and a "us" user with no stored choices gets true.
        if (prefs.getBoolean(KEY_NON_PERSONALIZED_ADS, false)) return false;
        return !isConsentRequired(context) || prefs.getBoolean(KEY_CONSENT_ACCEPTED, false);
    }

    /** The "personalized" flag for the ad requests. */
    public static boolean getConsentStatus(Context context) {
        return hasConsent(context);
    }

    /** The "limit data processing" flag for the ad requests. */
    public static boolean getConsentOptions(Context context) {
        // True for US users whatever choices are stored.
        return isCcpaUser(context);
    }

    public static void setConsentAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean(KEY_CONSENT_ACCEPTED, accepted).apply();
        // Emitted after the write is queued; apply has already updated memory, so a subscriber
        // that reads hasConsent next sees the new value.
        answers.onNext(GdprStatus.ANSWERED);
    }

    public static void setNonPersonalizedAds(Context context, boolean nonPersonalizedOnly) {
        prefs(context).edit().putBoolean(KEY_NON_PERSONALIZED_ADS, nonPersonalizedOnly).apply();
    }

    public static void optInPersonalizedAds(Context context) {
        setNonPersonalizedAds(context, false);
    }

    public static void optOutPersonalizedAds(Context context) {
        setNonPersonalizedAds(context, true);
    }

    public static boolean isDataTrackingEnabled(Context context) {
        // Tracking defaults to on until optOutTracking is called.
        return prefs(context).getBoolean(KEY_DATA_TRACKING, true);
    }

    public static void optInTracking(Context context) {
        setDataTracking(context, true);
    }

    public static void optOutTracking(Context context) {
        setDataTracking(context, false);
    }

    private static void setDataTracking(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DATA_TRACKING, enabled).apply();
        // The SDK flag is the inverse: turning tracking off limits event and data usage.
        FacebookSdk.setLimitEventAndDataUsage(context, !enabled);
    }

    /** Deletes the user data that the Facebook app events logger holds. */
    public static void clearAnalyticsData(Context context) {
        try {
            // Failures are reported instead of thrown, so callers need no handling.
            AppEventsLogger.clearUserID();
            AppEventsLogger.clearUserData();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
