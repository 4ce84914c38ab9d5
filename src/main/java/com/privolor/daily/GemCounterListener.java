/*
 * Final stage of each gem's flight: GemFlyListener attaches it to the move-to-counter animation,
 * and it acts only for the first and last gems, which it identifies by the start delay set in
 * animateGemBurst.
 */
package com.privolor.daily;

import android.animation.Animator;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.privolor.iap.GemManager;
import com.privolor.livewallpaperpro.R;

class GemCounterListener implements Animator.AnimatorListener {

    final GemFlyListener flyListener;

    GemCounterListener(GemFlyListener flyListener) {
        this.flyListener = flyListener;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // The first gem starts the counter ticking and enlarges the counter text to 20sp medium as
        // the gems begin arriving.
        if (flyListener.delay == 0) {
            flyListener.dialog.gemCounterText.setTypeface(ResourcesCompat.getFont(flyListener.dialog.requireContext(), R.font.roboto_medium));
            flyListener.dialog.gemCounterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            flyListener.dialog.animateGemCounter(flyListener.reward);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // only the last gem (started 900 ms after the first) finalizes the reward
        if (flyListener.delay == 900) {
            // Restores input and the normal 14sp text and stops the ticker. It then credits the
            // prize and replaces the ticked text with the actual balance, so the number ends
            // correct even if ticking had not finished.
            flyListener.dialog.spinLayout.setEnabled(true);
            flyListener.dialog.wheelImage.setEnabled(true);
            flyListener.dialog.gemCounterText.setTypeface(ResourcesCompat.getFont(flyListener.dialog.requireContext(), R.font.roboto_regular));
            flyListener.dialog.gemCounterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (flyListener.dialog.spinDisposable != null) flyListener.dialog.spinDisposable.dispose();
            flyListener.dialog.gemManager.changeBalance(flyListener.reward, GemManager.EarnedCreditsContentType.Fortune_Wheel_Reward, false);
            flyListener.dialog.gemCounterText.setText("" + flyListener.dialog.gemManager.getBalance());
            flyListener.dialog.maybeShowInterstitial();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
