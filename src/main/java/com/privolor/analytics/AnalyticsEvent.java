/*
 * Builds analytics events in two shapes and posts them on the shared bus for AnalyticsManager to
 * route. The category/action/label constructor gives the legacy shape and the name/Bundle
 * constructor the parameterised shape. The manager tells them apart by whether both name and
 * params are set. Each static helper only picks a shape, fills its fields and calls dispatch, so
 * nothing is logged unless a subscriber is registered on that bus.
 */
package com.privolor.analytics;

import android.os.Bundle;

import com.privolor.config.AppConfig;
import com.privolor.utils.BusUtils;

/**
 * Analytics event posted on the bus and handled by {@link AnalyticsManager}.
 */
public class AnalyticsEvent {

    public String name;
    public String category;
    public String action;
	public String label;
    public Bundle params;

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    public AnalyticsEvent(String name, Bundle params) {
        this.name = name;
        this.params = params;
    }

    public static void logWithParams(String name, Bundle params) {
        AnalyticsEvent.dispatch(new AnalyticsEvent(name, params));
    }

    public static void logWithActionAndParams(String category,
                                              String action,
                                              String label,
                                              Bundle params) {
        // Writes into the caller's Bundle, so params must be non-null and is changed in place;
        // category then becomes the name of a parameterised event.
        params.putString("action", action);
        params.putString("label", label);
        AnalyticsEvent.dispatch(new AnalyticsEvent(category, params));
    }

    public static void logWithActionAndLabel(String actionKey, String actionValue, String labelValue) {
        AnalyticsEvent.dispatch(new AnalyticsEvent(actionKey, actionValue, labelValue));
    }

    public static void logEvent(final String networkUrl) {
        // The given string becomes the category, with null action and label, so the event takes
        // the legacy route.
        AnalyticsEvent.dispatch(new AnalyticsEvent(networkUrl, null, null));
    }

    @Override
    public String toString() {
        String message = category + "." + action + "." + label;
        return message;
    }

    private static void dispatch(AnalyticsEvent event) {
        BusUtils.getBus().post(event);
    }

    public static void logThemeEvent(boolean hasLiveWallpaper, String eventCategory, String themeName) {
        logThemeEventWithSlide(hasLiveWallpaper, eventCategory, themeName, null);
    }

    public static void logThemeEventWithSlide(boolean hasLiveWallpaper, String eventCategory, String themeName, Boolean isSlide) {
        Bundle params = new Bundle();
        params.putString("label", eventCategory);
        params.putString("theme", themeName);
        String hasLiveWallpaperString = String.valueOf(hasLiveWallpaper);
        params.putString("has_live_wallpaper", hasLiveWallpaperString);
        if (isSlide != null) {
            // Stored as an int, 1 for true and 0 for false; when the value is null the key is left
            // out.
            params.putInt("slide", isSlide ? 1 : 0);
        }
        AnalyticsEvent.logWithParams(AppConfig.ScreenKeys.appScreen, params);
    }
}
