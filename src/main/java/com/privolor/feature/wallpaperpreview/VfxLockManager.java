/*
 * Decides whether an effect needs unlocking and records unlocks in a multiprocess preference store
 * named "vfx_unlockable". isLocked first checks the config toggle and premium access, and only
 * then reads a stored per-effect flag. unlock writes false to that same key, so any later isLocked
 * call for that name returns false.
 */
package com.privolor.feature.wallpaperpreview;

import android.content.Context;

import com.privolor.feature.config.SimpleToggleConfig;
import com.privolor.feature.libgdx.EffectCatalog;
import com.privolor.feature.libgdx.EffectSpec;
import com.privolor.helper.MultiprocessPreferences;
import com.privolor.utils.AppHelper;

public class VfxLockManager {
    public static boolean isLocked(Context context, EffectSpec effect) {
        boolean enabled = SimpleToggleConfig.load().enabled;
        if (!enabled)
            return false;

        if (AppHelper.hasPremiumAccess(context))
            return false;

        // The key is "vfx_locked_" plus the effect name. When no value has been stored, the
        // default comes from the name list below, so listed effects start locked and all others
        // start unlocked.
        return MultiprocessPreferences.readerFor(context, "vfx_unlockable")
                .getBoolean("vfx_locked_" + effect.name, isLockableName(effect.name));
    }

    private static boolean isLockableName(String name) {
        for (String n : lockableVfxNames) {
            if (n.equals(name))
                return true;
        }
        return false;
    }

    /**
     * This writes to the same store and key format that isLocked reads. commit is called so the
     * new value is written out before the method returns.
     */
    public static void unlock(Context context, String vfxName) {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences
                .readerFor(context, "vfx_unlockable")
                .edit();
        prefs.putBoolean("vfx_locked_" + vfxName, false);
        prefs.commit();
    }

    /**
     * These are the names that default to locked, five background effects and six touch effects.
     */
    private static final String[] lockableVfxNames = new String[]{
            EffectCatalog.snowBg.name,
            EffectCatalog.rainBg.name,
            EffectCatalog.starsBg.name,
            EffectCatalog.dustBg.name,
            EffectCatalog.autumnBg.name,

            EffectCatalog.fireworksTouch.name,
            EffectCatalog.heartsTouch.name,
            EffectCatalog.explosionTouch.name,
            EffectCatalog.moneyTouch.name,
            EffectCatalog.petalsTouch.name,
            EffectCatalog.autumnTouch.name
    };
}
