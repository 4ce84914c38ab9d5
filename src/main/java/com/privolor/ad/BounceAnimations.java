/*
 * Loops a small hop on a view until the animation is cancelled. playBounce chains a delayed 1000
 * ms hop and a 1000 ms still phase in an AnimatorSet. The set's end listener restarts it, giving a
 * 3000 ms cycle.
 */
package com.privolor.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;

public class BounceAnimations {

    public static void playBounce(View v) {
        if(v == null) return;
        // Follows the path 0, -15, 0 in pixels of translationY, timed by the bounce interpolator.
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0.0F, -15.0F, 0);
        anim1.setInterpolator(new BounceInterpolator());
        anim1.setStartDelay(1000);
        anim1.setDuration(1000);
        anim1.setRepeatMode(ValueAnimator.RESTART);
        // Stays at 0 for 1000 ms, acting as the pause between hops.
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0.0F, 0);
        anim2.setDuration(1000);
        anim2.setRepeatMode(ValueAnimator.RESTART);
        final CancelFlag cancel = new CancelFlag(false);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(anim1).before(anim2);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancel.cancelled) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling a set calls onAnimationCancel before onAnimationEnd, so the flag is
                // set in time for the end handler to skip the restart.
                cancel.cancelled = true;
            }
        });

        animatorSet.start();
    }

    // An object we can pass around by reference that keeps track of whether an animation was
    // cancelled.
    private static class CancelFlag {
        boolean cancelled;

        CancelFlag(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
}
