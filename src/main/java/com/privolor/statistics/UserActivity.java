/*
 * Tracks per-install usage facts in default preferences: install time, last active time and the
 * first installed version code. It also holds session and deep-link counters and a 14-hour
 * cooldown that limits the daily-active analytics event. getInstance lazily builds one shared
 * instance from the first context passed, and later contexts are ignored.
 */
package com.privolor.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.utils.CooldownCounter;
import com.privolor.utils.TimeCooldown;

import java.util.concurrent.TimeUnit;

public class UserActivity {
    SharedPreferences prefs;

    private final CooldownCounter deepLinkCounter;
    private final CooldownCounter sessionCounter;
    private int versionCode;
    private static UserActivity instance;

    TimeCooldown dailyActiveCounter;

    public UserActivity(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // If the package lookup fails, versionCode stays 0.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sessionCounter = new CooldownCounter(context, "user_activity_session_counter");
        deepLinkCounter = new CooldownCounter(context, "user_activity_deep_link_session_counter");
        dailyActiveCounter = new TimeCooldown(context, "daily_active_counter", TimeUnit.HOURS.toMillis(14));
    }

    public static UserActivity getInstance(Context context) {
        if (instance == null) {
            instance = new UserActivity(context);
        }

        return instance;
    }

    public CooldownCounter getDeepLinkCounter() {
        return deepLinkCounter;
    }

    public int getFirstInstallVersion() {
        // Returns 0 until setFirstInstallVersion has stored a value.
        return prefs.getInt(UserActivity.PrefKey.first_install_version.name(), 0);
    }


    public long getInstallDateMs() {
        // 0 means recordInstallDate has not run yet.
        return prefs.getLong(UserActivity.PrefKey.install_date_ms.name(), 0);
    }

    public CooldownCounter getSessionCounter() {
        return sessionCounter;
    }

    public void sendDailyActive() {
        // At most one event is sent per 14-hour window, because the window restarts only when an
        // event is sent.
        if (dailyActiveCounter.isCooldownExpired()) {
            dailyActiveCounter.startDefaultCooldown();
            AnalyticsEvent.logEvent("DailyActiveUserUniversal");
        } else {
            String s = "isActiveUniversal() not sending event yet, remaining " +
                    TimeUnit.MILLISECONDS.toHours(dailyActiveCounter.getRemainingMs()) + " hours";

        }
    }

    public boolean isFirstSessionForDeepLink2() {
        int sessionCount = getSessionCounter().getCooldown();
        String s = "isFirstSessionForDeepLink() session count " +
                sessionCount + " deepLink count " + getDeepLinkCounter().getCooldown();
        // True only when the session counter reads exactly 1, so 0 or 2 both give false.
        return sessionCount == 1;
    }

    public void recordLastActive() {
        prefs.edit().putLong(PrefKey.last_active_ms.name(), System.currentTimeMillis()).apply();
    }

    public void recordInstallDate() {
        // Each call overwrites the stored date, so the latest call wins.
        prefs.edit().putLong(PrefKey.install_date_ms.name(), System.currentTimeMillis()).apply();
    }

    /**
     * Constant names are used directly as preference keys, so renaming one leaves earlier stored
     * values unread.
     */
    enum PrefKey {
        install_date_ms, last_active_ms, first_install_version
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setFirstInstallVersion(int versionCode) {
        prefs.edit().putInt(PrefKey.first_install_version.name(), versionCode).apply();
    }

}
