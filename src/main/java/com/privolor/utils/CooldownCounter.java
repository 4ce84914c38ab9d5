/*
 * Keeps one integer counter per package in multiprocess preferences under a single key. Increment
 * and decrement read the value through getCooldown, change it and write it back through
 * setCooldown. An unset counter reads as 0, and values are not clamped.
 */
package com.privolor.utils;

import android.content.Context;

import com.privolor.helper.MultiprocessPreferences;

public class CooldownCounter {

    private final MultiprocessPreferences.PreferenceReader prefs;

    public CooldownCounter(Context context, String pack) {
        prefs = MultiprocessPreferences.readerFor(context, pack);
    }

    public void setCooldown(int value) {
        String stringKey = "time_cooldown_expired_ms";
        MultiprocessPreferences.PreferenceWriter editor = prefs.edit();
        editor.putInt(stringKey, value);
        editor.commit();
    }

    /**
     * Returns the new value, so a stored 0 gives -1.
     */
    public int decrementCooldown() {
        int cooldown = getCooldown();
        cooldown--;
        setCooldown(cooldown);
        return cooldown;
    }

    public int incrementCooldown() {
        int cooldown = getCooldown();
        cooldown++;
        setCooldown(cooldown);
        return cooldown;
    }

    public void resetCooldown() {
        setCooldown(0);
    }

    public int getCooldown() {
        return prefs.getInt("time_cooldown_expired_ms", 0);
    }
}
