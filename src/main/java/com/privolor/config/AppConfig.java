/*
 * Holds app-wide static values: backend and legal-page URLs, screen and placement name strings, a
 * per-day key, and a helper that sends analytics events. Every field is public and non-final, so
 * any code can reassign it at run time.
 */
package com.privolor.config;

import android.os.Bundle;

import com.privolor.analytics.AnalyticsEvent;

import java.util.Calendar;

public class AppConfig {

    public static String baseUrl = "https://api.app-backend.example/";
    public static String termsUrl;
    public static String privacyUrl;

    static {
        termsUrl = "http://www.app-site.example/terms-and-conditions.html";
        privacyUrl = "http://www.app-site.example/privacy-policy.html";
    }

    public static class EventLogger {
        public static void logEvent(String eventName, String prevScreen, String page) {
            Bundle params = new Bundle();
            // The previous-screen value goes under the key action and page goes under theme; theme
            // is left out entirely when page is null.
            params.putString("action", prevScreen);
            if (page != null) {
                params.putString("theme", page);
            }
            AnalyticsEvent.logWithParams(eventName, params);
        }
    }

    public static class ScreenKeys {
        public static String appScreen = "App_Screen";
    }

    public static class DateKey {
        public static String getDayKey() {
            Calendar calendar = Calendar.getInstance();
            // Uses the default time zone, so the key changes at local midnight. The day of year is
            // not padded, so day 5 gives a key ending in _5 and day 36 one ending in _36.
            return calendar.get(Calendar.YEAR) + "_" + calendar.get(Calendar.DAY_OF_YEAR);
        }
    }

    public static class Placements {
        public static String banners = "Banners";

        public static class ThemePlacements {
            public static String themeOfTheDay = "theme_of_the_day";
        }
    }
}
