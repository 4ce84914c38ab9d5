/*
 * Sends each ad interaction to several analytics back ends at once: Countly, the Flurry helper,
 * Adjust and, for native ads, the Facebook app events logger. The constructor creates the Facebook
 * logger and reads the theme color, and every interstitial and native event then carries that
 * color. The Countly and Facebook calls go through private helpers that swallow exceptions, so a
 * failing SDK does not break the ad flow that calls these methods.
 */
package com.privolor.ad;

import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.privolor.helper.FlurryHelper;
import com.privolor.livewallpaper.onboarding.prefs.OnboardingPrefs;
import com.privolor.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

class AdAnalytics {
    /**
     * Read once in the constructor, so a color changed in the onboarding preferences later is not
     * seen by this instance.
     */
    private String themeColor = "";
    private AppEventsLogger fbLogger;

    AdAnalytics(Context context) {
        fbLogger = AppEventsLogger.newLogger(context);
        themeColor = OnboardingPrefs.getColor(context);
    }

    void logAdmobInterstitialClick() {
        logCountlyEvent("click_admob_interstitial", "color", themeColor);
        FlurryHelper.logInterstitialClick(themeColor);
        Adjust.trackEvent(new AdjustEvent("jb7qpl"));
    }
    void logAdmobInterstitialShow() {
        logCountlyEvent("show_admob_interstitial", "color", themeColor);
        FlurryHelper.logInterstitialShown(themeColor);
        Adjust.trackEvent(new AdjustEvent("352un2"));
    }
    void logAdmobNativeShow() {
        logCountlyEvent("show_admob_native", "color", themeColor);
        FlurryHelper.logNativeShown(themeColor);
        logFbEvent("show_admob_native", "color", themeColor);
        Adjust.trackEvent(new AdjustEvent("umrqf9"));
    }
    /**
     * Wraps a single string parameter in a Bundle, and any exception from the Facebook logger is
     * swallowed.
     */
    private void logFbEvent(String event, String param, String value) {
        try {
            Bundle b = new Bundle();
            b.putString(param, value);
            fbLogger.logEvent(event, b);
        } catch (Exception e) {}
    }
    /**
     * Besides the normal click events, this sends the running click count to Facebook. Only a
     * count of exactly 4 also logs the standard level-achieved event with level "4"; counts of 3
     * or 5 log no level event.
     */
    void logAdmobNativeClick(int clickCount) {
        logCountlyEvent("click_admob_native", "color", themeColor);
        FlurryHelper.logNativeClick(themeColor);
        logNativeClickCount(themeColor, clickCount);
        if (clickCount == 4) logFbEvent("fb_mobile_level_achieved", "fb_level", String.valueOf(4));
        Adjust.trackEvent(new AdjustEvent("bwyx0m"));
    }
    private void logNativeClickCount(String themeColor, int count) {
        try {
            // An empty color becomes "nocolor" only in this Facebook count event; the other events
            // pass the color unchanged, even when it is empty.
            if (StringUtils.isEmpty(themeColor))themeColor = "nocolor";
            Bundle b = new Bundle();
            b.putString("color", themeColor);
            b.putInt("count", count);
            fbLogger.logEvent("click_admob_native", b);
        } catch (Exception e) {}
    }
    private void logCountlyEvent(String event, String param, String value) {
        try {
            // Returns at once when Countly has not been started, so events sent before it starts
            // are dropped here rather than queued.
            if (!Countly.sharedInstance().isInitialized()) return;
            Map<String, String> args = new HashMap<>();
            args.put(param, value);
            Countly.sharedInstance().recordEvent(event, args, 1);
        } catch (Exception e) {}
    }
    /**
     * This event goes only to the Facebook logger, with the name, the duration as given by the
     * caller and the total click count.
     */
    public void logAdTimeSpent(String name, long duration, int clicksTotal) {
        try {
            Bundle b = new Bundle();
            b.putString("name", name);
            b.putLong("duration", duration);
            b.putInt("clicks_total", clicksTotal);
            fbLogger.logEvent("ad_time_spent", b);
        } catch (Exception e) {}
    }
}
