/*
 * Tracks first-run tutorial progress in a "ftue_step" preferences file as a Hint ordinal, plus an
 * optional pending hint name and a gem amount for that hint's message. getCurrentStep prefers the
 * pending hint over the stored step, and advanceStep moves from the current step to the next
 * ordinal and saves it. saveStep and setPendingHint post the hint on the event bus. Each method
 * opens the preferences lazily from the Context passed in.
 */
package com.privolor.ftue;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.ad.video.VideoAdManager;
import com.privolor.utils.BusUtils;

public class FtueStepStore {

	private SharedPreferences prefs;
	private static FtueStepStore instance;

	public static FtueStepStore getInstance() {
		if (instance == null) {
			instance = new FtueStepStore();
		}
		return instance;
	}

	public int getPendingGemAmount(Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("ftue_step", 0);
		}
		return prefs.getInt("pending_gem_ammount", 0);
	}

	public Hint advanceStep(final Context context) {
		final Hint currentStep = getCurrentStep(context);
		// Once at Finished_Ftue the step stays there, and nothing is saved or posted.
		if (currentStep.ordinal() >= Hint.Finished_Ftue.ordinal()) {
			return Hint.Finished_Ftue;
		} else {
			final Hint nextStep = hintAt(currentStep.ordinal() + 1);
			saveStep(context, nextStep);
			return nextStep;
		}
	}

	public Hint getCurrentStep(Context context) {

		if (prefs == null) {
			prefs = context.getSharedPreferences("ftue_step", 0);
		}
		try {
			String pendingHintStr = prefs.getString("pending_hint", "");
			if (!pendingHintStr.isEmpty()) {
				// valueOf throws on an unknown name, which also falls back to the stored step.
				final Hint pendingHintEnum = Hint.valueOf(pendingHintStr);
				// A pending ClickGemInventory hint is dropped once a video ad has started: the ad
				// flag is reset, the pending hint is cleared, and the throw jumps to the catch so
				// the stored step is returned instead.
				if (Hint.ClickGemInventory.equals(pendingHintEnum) && VideoAdManager.getInstance().isAdStarted()) {
					VideoAdManager.getInstance().setAdStarted("Set False in getCurrentStep", false);
					setPendingHint(context, null);
					throw new RuntimeException("skip hint");
				}
				pendingHintEnum.withMessageArg(getPendingGemAmount(context));
				return pendingHintEnum;
			}
		} catch (Exception e) {
			// fall back to the stored step
		}

		// With no saved step the default is InitialReward; the saved ordinal indexes values()
		// directly, so stored progress depends on the enum order.
		return Hint
				.values()[prefs.getInt("step", Hint.InitialReward.ordinal())];
	}

	public void saveStep(Context context, Hint step) {

		if (prefs == null) {
			prefs = context.getSharedPreferences("ftue_step", 0);
		}
		prefs.edit().putInt("step", step.ordinal()).apply();
		BusUtils.getBus().post(step);
	}

	public void setPendingGemAmount(Context context, int gemAmount) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("ftue_step", 0);
		}
		prefs.edit().putInt("pending_gem_ammount", gemAmount).apply();
	}

	public void setPendingHint(Context context, Hint pendingHint) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("ftue_step", 0);
		}

		prefs.edit().putString("pending_hint", pendingHint != null ? pendingHint
				.name() : "").apply();
		if (pendingHint != null) {
			BusUtils.getBus().post(pendingHint);
		}
	}

	public void setHintFlag(Hint hint, boolean isFlagSet) {
		hint.setDismissOnTouch(isFlagSet);
	}

	public static Hint hintAt(int ordinal) {
		// Out-of-range ordinals are clamped, so advancing past the last value yields Finished_Ftue
		// rather than an index error.
		if (ordinal <= 0) {
			return Hint.InitialReward;
		} else if (ordinal >= Hint.values().length) {
			return Hint.Finished_Ftue;
		} else {
			return Hint.values()[ordinal];
		}
	}
}
