/*
 * Instances built with the same pack share one stored end time, because the key is fixed.
 * startCooldown writes the current time plus a duration, and the readers compare that end time
 * with the current clock.
 */
package com.privolor.utils;

import android.content.Context;

import com.privolor.helper.MultiprocessPreferences;

/**
 * A cooldown kept in multiprocess preferences under its own name: it stores the time at which it
 * ends. A cooldown never started counts as expired.
 */
public class TimeCooldown {

    private static final String KEY = "time_cooldown_expired_ms";

    private final MultiprocessPreferences.PreferenceReader prefs;
    private final long defaultCooldownMs;

    public TimeCooldown(Context context, String pack, long defaultCooldownMs) {
        prefs = MultiprocessPreferences.readerFor(context, pack);
        this.defaultCooldownMs = defaultCooldownMs;
    }

    public void startCooldown(long durationMs) {
        MultiprocessPreferences.PreferenceWriter editor = prefs.edit();
        editor.putLong(KEY, System.currentTimeMillis() + durationMs);
        editor.commit();
    }

    public void startDefaultCooldown() {
        startCooldown(defaultCooldownMs);
    }

    public boolean isCooldownExpired() {
        return getRemainingMs() == 0;
    }

    /**
     * 0 once expired, never negative.
     */
    public long getRemainingMs() {
        // An unset key reads as 0, a time long past, which clamps to 0. Started with 60000 ms at t
        // = 1000, it stores 61000 and reports 30000 at t = 31000.
        return Math.max(0, prefs.getLong(KEY, 0) - System.currentTimeMillis());
    }
}
