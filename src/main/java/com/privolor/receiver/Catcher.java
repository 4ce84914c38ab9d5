/*
 * Handles install-referrer broadcasts. The referrer extra is parsed as a URL query string. Its
 * fields are then stored in preferences and the wallpaper store, bus events are posted, and a
 * referral code is confirmed with a back-end service. The source is also logged to Flurry, and
 * afterwards the same intent is handed to the CampaignTrackingReceiver from Google Analytics.
 * Exceptions anywhere in processReferrer are swallowed, so a malformed referrer does not stop the
 * campaign tracking step.
 */
package com.privolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.privolor.app.WallpaperStore;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.EventLogger;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.logging.CrashReporter;
import com.privolor.network.RetrofitFactory;
import com.privolor.utils.AppInstallUtils;
import com.privolor.utils.BusUtils;
import com.privolor.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Catcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Referrer handling runs first and returns early when no referrer extra is present;
        // campaign tracking then receives the unchanged intent either way.
        handleReferrerIntent(context, intent);
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private void handleReferrerIntent(Context context, Intent intent) {
        if (!intent.hasExtra("referrer")) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        processReferrer(context, referrer);
    }

    /**
     * This is public so callers can pass a referrer string directly. Each field is optional: a
     * missing key gives null from the map, which the emptiness checks skip.
     */
    public void processReferrer(final Context context, String referrer) {
        try {
            HashMap<String, String> params = parseQuery(referrer);

            // The color is stored whether or not it is present, so an absent one is passed on as
            // null; only a non-empty value logs the test_referrer event.
            String color = params.get("color");
            OnboardingPrefs.setColor(context, color);

            if (StringUtils.isNotEmpty(color)){
                logTestReferrer(context);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // shared_ct and shortName both write the same shortName preference, and shortName is
            // handled second, so when both are present its value wins; each present field posts
            // its own ReferrerEvent.
            String referrerShared = params.get("shared_ct");
            if (StringUtils.isNotEmpty(referrerShared)) {

                pref.edit().putString("shortName", referrerShared).apply();
                WallpaperStore.getInstance(context).addShared(referrerShared);
                BusUtils.getBus().post(new ReferrerEvent());
            }

            String referrerShortname = params.get("shortName");
            if (StringUtils.isNotEmpty(referrerShortname)) {
                pref.edit().putString("shortName", referrerShortname).apply();
                BusUtils.getBus().post(new ReferrerEvent());
            }

            // save the referring user's code, if any, and confirm it on the back-end
            String referrerCode = params.get("ref_code");
            // Both helpers return at once on an empty or missing ref_code.
            saveReferrerId(context, referrerCode);
            confirmReferralCode(context, referrerCode);

            // track the referring source only while no referrer is stored
            if (StringUtils.isEmpty(pref.getString("referrer",""))) {
                trackUtmSource(params);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the code with AppInstallUtils.decode and keeps the second dash-separated part; e.g.
     * a decoded value a-b-c stores b. A decoded value without a dash throws
     * ArrayIndexOutOfBoundsException, which is caught, so nothing is stored.
     */
    private void saveReferrerId(Context context, String referrerCode) {
        if (StringUtils.isEmpty(referrerCode)){
            return;
        }

        try {
            String decoded = AppInstallUtils.decode(referrerCode);
            String app = decoded.split("-")[1];
            AppPreferences.setCodeFromReferrer(context, app);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sends the referring code together with this install's own encoded install id to the invite
     * service on the io scheduler; only a successful HTTP response logs an invite activation, and
     * errors are dropped.
     */
    private void confirmReferralCode(final Context context, final String referrerCode) {
        if (StringUtils.isEmpty(referrerCode)){
            return;
        }

        String referralCode = AppInstallUtils.encode(AppInstallUtils.getInstallId(context));

        RetrofitFactory.InviteService service = RetrofitFactory.createService(RetrofitFactory.InviteService.class, com.privolor.config.prefs.ServerUrls.resolve("https://invite.example/"));
        service.confirmInvite(referrerCode, referralCode)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> {
                    if (response.isSuccessful()) {
                        new EventLogger(context).logInviteActivation();
                    }
                }, e -> { /* ignore */ });
    }

    /**
     * Splits on & and then on every =, keeping only the first two pieces, so a=1=2 maps a to 1. A
     * pair without = maps to an empty string, duplicate keys keep the last value, and both key and
     * value are URL-decoded as UTF-8 after splitting.
     */
    private HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        HashMap<String, String> params = new HashMap<>();
        for (String param : query.split("&")) {
            String pair[] = param.split("=", -1);
            params.put(
                    URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return params;
    }

    /**
     * Branches are tried in order, and the first match logs one Flurry referrer event with a
     * source parameter: exact known sources first, then substring matches on package families,
     * then the utm_medium values organic and not set. Because the exact checks come first, an
     * exact keyboard source logs its fixed name, while a keyboard theme package logs its full
     * utm_source.
     */
    private void trackUtmSource(HashMap<String, String> params) {
        // track which app or medium referred this install
        try {
            // The keyboard source is accepted under either its package name or the WaveKeyboard
            // label, and both are logged under the package name.
            if( params.get("utm_source").contentEquals("com.privolor.keyboard") || params.get("utm_source").contentEquals("WaveKeyboard")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "com.privolor.keyboard");
                FlurryAgent.logEvent("referrer", eventParams);
            }
            else if( params.get("utm_source").contentEquals("com.privolor.livewallpaper")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "com.privolor.livewallpaper");
                FlurryAgent.logEvent("referrer", eventParams);
            }
            else if( params.get("utm_source").contentEquals("com.privolor.jellybearcrush")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "com.privolor.jellybearcrush");
                FlurryAgent.logEvent("referrer", eventParams);
            }else if( params.get("utm_source").contains("com.privolor.keyboard.theme.")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", params.get("utm_source"));
                FlurryAgent.logEvent("referrer", eventParams);
            }else if( params.get("utm_source").contains("com.privolor.livewallpaper.")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", params.get("utm_source"));
                FlurryAgent.logEvent("referrer", eventParams);
            }else if( params.get("utm_medium").contentEquals("organic")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "organic");
                FlurryAgent.logEvent("referrer", eventParams);
            }else if( params.get("utm_medium").contains("not set")) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "not set");
                FlurryAgent.logEvent("referrer", eventParams);
            }else{
                String referrerShared  = params.get("utm_source");
                try {
                    referrerShared = URLEncoder.encode(referrerShared,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String referrerSharedMedium  = params.get("utm_medium");
                try {
                    referrerSharedMedium = URLEncoder.encode(referrerSharedMedium,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The fallback logs the URL-encoded utm_medium as the source; e.g. medium cpc
                // gives source cpc, and spaces in a medium are logged as +.
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("source", referrerSharedMedium);

                FlurryAgent.logEvent("referrer", eventParams);
            }
        } catch (Exception ignore) {
            // missing utm parameters are silently ignored
        }
    }

    /**
     * Failures while creating the logger or logging go to CrashReporter instead of propagating
     * into processReferrer.
     */
    private void logTestReferrer(Context context) {
        try {
            AppEventsLogger eventsLogger = AppEventsLogger.newLogger(context);
            eventsLogger.logEvent("test_referrer");
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * A data-free bus event, posted once for each non-empty shared_ct or shortName field.
     */
    public static class ReferrerEvent {

        public ReferrerEvent() {
        }
    }
}
