/*
 * Stores one string id under a single key in the default shared preferences; hasFirstFreeLw checks
 * whether that key exists, while getFirstFreeLw returns an empty string when it is absent.
 */
package com.privolor.ftue;

import android.content.Context;
import android.preference.PreferenceManager;

public class FirstFreeLwPrefs {

	public static void saveFirstFreeLw(Context c, String id) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("key_pref_ftue_first_free_lw", id).apply();
	}

	public static String getFirstFreeLw(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("key_pref_ftue_first_free_lw", "");
	}

	public static boolean hasFirstFreeLw(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).contains("key_pref_ftue_first_free_lw");
	}
}
