/*
 * Carries one gem's dialog, view, start delay and prize from animateGemFly. When the gem's appear
 * animation ends, it starts an 800 ms flight into the gem counter and passes the same data on to
 * GemCounterListener.
 */
package com.privolor.daily;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

class GemFlyListener implements Animator.AnimatorListener {

    final DailyRewardSpinWheelDialog dialog;
    final View view;
    final long delay;
    final int reward;

    GemFlyListener(DailyRewardSpinWheelDialog dialog, View view, long delay, int reward) {
        this.dialog = dialog;
        this.view = view;
        this.delay = delay;
        this.reward = reward;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Makes the gem visible as soon as its set starts.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Translation that moves the gem's top-left corner onto the counter's top-left, computed
        // from layout positions and replacing the random jitter. Example: counter left 40 and gem
        // left 300 give translationX -260.
        int counterGemPositionX = dialog.gemCounterText.getLeft() - view.getLeft();
        int counterGemPositionY = dialog.gemCounterText.getTop() - view.getTop();
        ObjectAnimator m3 = ObjectAnimator.ofFloat(view, "translationX", counterGemPositionX).setDuration(800);
        m3.setInterpolator(new FastOutSlowInInterpolator());
        ObjectAnimator m4 = ObjectAnimator.ofFloat(view, "translationY", counterGemPositionY).setDuration(800);
        m4.setInterpolator(new FastOutSlowInInterpolator());
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat("scaleX", 0f),
            PropertyValuesHolder.ofFloat("scaleY", 0f)
        ).setDuration(800);
        scaleDown.setInterpolator(new FastOutSlowInInterpolator());
        AnimatorSet wonGemsSet = new AnimatorSet();
        // Registered so that onDestroyView can cancel the flight.
        dialog.runningAnimators.add(wonGemsSet);
        wonGemsSet.playTogether(m3, m4, scaleDown);
        wonGemsSet.addListener(new GemCounterListener(this));
        wonGemsSet.start();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
