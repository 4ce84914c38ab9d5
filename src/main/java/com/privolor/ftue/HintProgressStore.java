/*
 * Decides which hint, if any, a screen should show, based on per-hint "completed" flags in the
 * "pref_hint_storage" preferences. A reward hint that is not yet completed takes priority over
 * every screen; otherwise each screen gets the first uncompleted hint in its SCREEN_HINTS list.
 * Both results are cached in fields and rebuilt after markCompleted, reading through a weakly held
 * Context.
 */
package com.privolor.ftue;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.navigation.Screen;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HintProgressStore {

	private static final Hint[] REWARD_HINTS = new Hint[]{Hint.ReceivedRewardGems};
	private static final Hint[] NO_HINTS = new Hint[]{};
	private static final HashMap<Screen, Hint[]> SCREEN_HINTS = new HashMap<>();

	static {
		// MainPager maps to an empty array, so it gets no screen hint, and getHintForScreen
		// returns null for it unless a reward hint is pending.
		SCREEN_HINTS.put(Screen.MainPager, NO_HINTS);
	}

	private WeakReference<Context> contextRef;
	private HashMap<Screen, Hint> screenHints = new HashMap<>();

	private Hint pendingHint;

	HintProgressStore(Context context) {
		contextRef = new WeakReference<>(context);
		refreshAll();
	}

	private void refreshAll() {
		refreshScreenHints();
		refreshPendingHint();
	}

	private void refreshPendingHint() {
		pendingHint = null;
		for (Hint h : REWARD_HINTS) {
			if (!isCompleted(contextRef.get(), h)) {
				pendingHint = h;
				break;
			}
		}
	}

	private void refreshScreenHints() {
		screenHints.clear();
		for (Screen s : SCREEN_HINTS.keySet()) {
			for (Hint h : SCREEN_HINTS.get(s)) {
				if (!isCompleted(contextRef.get(), h)) {
					screenHints.put(s, h);
					break;
				}
			}
		}
	}

	void markCompleted(Hint hint) {
		saveCompleted(contextRef.get(), hint);
		refreshAll();
	}

	private static void saveCompleted(Context context, Hint hint) {
		String key = hint.name() + "_completed";
		prefs(context).edit().putBoolean(key, true).commit();
	}

	Hint getHintForScreen(Screen screen) {
		// A null pending hint is recomputed on each lookup, so a flag reset through clearCompleted
		// takes effect on the next call.
		if (pendingHint == null) {
			refreshPendingHint();
		}
		if (pendingHint != null) {
			return pendingHint;
		}

		if (screenHints.isEmpty()) {
			refreshScreenHints();
		}

		return screenHints.get(screen);
	}

	public static void clearCompleted(Context context, Hint hint) {
		String key = hint.name() + "_completed";
		prefs(context).edit().putBoolean(key, false).commit();
	}

	public void clearContext() {
		if (contextRef != null) {
			contextRef.clear();
		}
	}

	private static boolean isCompleted(Context context, Hint hint) {
		final String key = hint.name() + "_completed";
		// ReceivedRewardGems counts as completed until its flag is written, so it stays hidden
		// until clearCompleted explicitly stores false for it.
		final boolean defaultVal = Hint.ReceivedRewardGems.equals(hint);

		return prefs(context).getBoolean(key, defaultVal);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("pref_hint_storage", 0);
	}
}
