/*
 * Starts Flurry analytics and sends named events with string parameters. initFlurryWithListener
 * must run first. It does nothing when GDPRHelper reports data tracking disabled or the
 * flurry_api_key resource is empty, and it drops any builder failure. Every log method builds a
 * map and passes it to sendFlurryEvent, which discards the event while no Flurry session is
 * active, so events logged before a successful start are lost. The four ad methods send "nocolor"
 * when the color is empty.
 */
package com.privolor.helper;

import android.content.Context;

import com.privolor.logging.CrashReporter;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    /**
     * Same as initFlurryWithListener, with no session listener.
     */
    public static void initFlurry(Context context) {
        initFlurryWithListener(context, null);
    }

    public static void initFlurryWithListener(Context context, com.flurry.android.FlurryAgentListener sessionListener) {
        if (!GDPRHelper.isDataTrackingEnabled(context))
            return;
        String api_key = context.getString(R.string.flurry_api_key);
        if (StringUtils.isEmpty(api_key)) return;
        try {
            com.flurry.android.FlurryAgent.Builder flurryInitializer = new com.flurry.android.FlurryAgent.Builder();
            // Builder settings: SDK logging on at log level 2, no capture of uncaught exceptions,
            // and a session that continues if the app returns within 10000 ms.
            flurryInitializer.withLogEnabled(true);
            flurryInitializer.withCaptureUncaughtExceptions(false);
            flurryInitializer.withContinueSessionMillis(10000L);
            flurryInitializer.withLogLevel(2);
            if (sessionListener != null) {
                flurryInitializer.withListener(sessionListener);
            }
            // build is the call that starts the agent. If it throws, the exception is swallowed,
            // Flurry stays unstarted, and later events are skipped because no session is active.
            flurryInitializer.build(context, api_key);
        } catch (Exception ignored) {
        }
    }

    public static void logInterstitialShown(String color) {
        String msg = "show_admob_interstitial";
        // A color that StringUtils.isEmpty rejects is sent as "nocolor", so the parameter is never
        // blank; the click and native methods below repeat this substitution.
        String name = StringUtils.isEmpty(color) ? "nocolor" : color;
        Map<String, String> params = new HashMap<String, String>();
        params.put("color", name);
        sendFlurryEvent(msg, params);
    }

    public static void logInterstitialClick(String color) {
        String msg = "click_admob_interstitial";
        String name = StringUtils.isEmpty(color) ? "nocolor" : color;
        Map<String, String> params = new HashMap<String, String>();
        params.put("color", name);
        sendFlurryEvent(msg, params);
    }

    public static void logNativeShown(String color) {
        String msg = "show_admob_native";
        String name = StringUtils.isEmpty(color) ? "nocolor" : color;
        Map<String, String> params = new HashMap<String, String>();
        params.put("color", name);

        sendFlurryEvent(msg, params);
    }

    public static void logNativeClick(String color) {
        String msg = "click_admob_native";
        String name = StringUtils.isEmpty(color) ? "nocolor" : color;
        Map<String, String> params = new HashMap<String, String>();
        params.put("color", name);

        sendFlurryEvent(msg, params);
    }

    /**
     * No default is applied here, so a null name goes into the map as is.
     */
    public static void logWallpaperView(String name) {
        String msg = "wallpaper_view";
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", name);
        sendFlurryEvent(msg, params);
    }

    /**
     * Uses the same "title" key as logWallpaperView, under the event tag_click.
     */
    public static void logTagClick(String name) {
        String msg = "tag_click";
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", name);
        sendFlurryEvent(msg, params);
    }

    /**
     * Nothing is sent while FlurryAgent.isSessionActive() is false. A null params map uses the overload
     * without parameters. All failures go to CrashReporter.
     */
    private static void sendFlurryEvent(String event, Map<String, String> params) {
        try {
            if (!com.flurry.android.FlurryAgent.isSessionActive()) {
                return;
            }
            if (params == null)
                com.flurry.android.FlurryAgent.logEvent(event);
            else
                com.flurry.android.FlurryAgent.logEvent(event, params);

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
