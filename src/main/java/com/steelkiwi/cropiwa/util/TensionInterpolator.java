/*
 * Turns raw drag coordinates into resisted ones for a rubber-band feel. onDown records the touch
 * point and the limits for this drag, and it must come first, because the border objects it
 * creates are read on every interpolate call. interpolateX and interpolateY take each new raw
 * position, measure its offset from the down point, and pass it through applyTension.
 */
package com.steelkiwi.cropiwa.util;

import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class TensionInterpolator {
    /**
     * These are recreated by each onDown, so their values hold for one drag only.
     */
    private TensionBorder yTensionBounds;
    private TensionBorder xTensionBounds;
    private Interpolator interpolator;
    private float maxTension;
    private float maxDistance;
    private float downX;
    private float downY;

    public TensionInterpolator() {
        // With a factor of 2, the interpolation is 1 - (1 - t)^4, which rises steeply and then
        // flattens.
        interpolator = new DecelerateInterpolator(2);
    }

    /**
     * Starts a drag at the touch point. Resistance spans maxTension = 20% of the shorter bounds
     * side and reaches its cap after maxDistance = 10 * maxTension of excess travel. For 500x800
     * bounds, maxTension=100 and maxDistance=1000.
     */
    public void onDown(float touchX, float touchY, RectF bounds, RectF img) {
        downX = touchX;
        downY = touchY;
        float minSide = Math.min(bounds.width(), bounds.height());
        maxTension = minSide * 0.20f;
        maxDistance = maxTension * 10;
        // Free travel per direction before resistance starts; TensionBorder clamps negative gaps
        // to 0.
        xTensionBounds = new TensionBorder(bounds.right - img.right, img.left - bounds.left);
        yTensionBounds = new TensionBorder(bounds.bottom - img.bottom, img.top - bounds.top);
    }

    public float interpolateY(float realY) {
        float dy = realY - downY;
        float tension = applyTension(dy, yTensionBounds);
        // The result is an absolute coordinate, the down point plus the resisted offset, not a
        // delta.
        return downY + tension;
    }

    public float interpolateX(float realX) {
        float dx = realX - downX;
        float tension = applyTension(dx, xTensionBounds);
        return downX + tension;
    }

    /**
     * Offsets inside the free travel pass through unchanged. Beyond it, they ease through the
     * interpolator and are capped at tensionStart + maxTension, keeping the sign.
     */
    private float applyTension(float raw, TensionBorder border) {
        float absRaw = Math.abs(raw);
        // An offset of exactly 0 counts as positive. When its tension start is 0, it takes the
        // else branch and still returns 0, because the interpolator maps 0 to 0.
        float sign = raw >= 0 ? 1 : -1;
        float tensionStart = sign == 1 ? border.getPositiveTensionStart() : border.getNegativeTensionStart();

        // if raw value is under border we pass it as it is
        if (absRaw < tensionStart) {
            return raw;
        } else {
            float excess = absRaw - tensionStart;
            float realTensionStart = tensionStart + maxTension;
            // Example: tensionStart 50, maxTension 100, maxDistance 1000; raw 1050 or more
            // returns 150.
            if (absRaw >= maxDistance + tensionStart) {
                return realTensionStart * sign;
            } else {
                // Example with tensionStart 50, maxTension 100 and maxDistance 1000: raw 550 gives
                // an excess of 500 and a fraction of 0.5. This interpolates to 0.9375, so the
                // result is 50 + 93.75 = 143.75.
                float interpolatedValue = interpolator.getInterpolation(excess / maxDistance);
                float tension = interpolatedValue * maxTension;
                float realValue = tensionStart + tension;
                return realValue * sign;
            }
        }
    }

    /**
     * Holds the two free-travel distances for one axis, each at least 0.
     */
    private static class TensionBorder {
        /**
         * Lower tension border
         */
        private float negativeTensionStart;
        /**
         * Upper tension border
         */
        private float positiveTensionStart;

        private TensionBorder(float negativeTensionStart, float positiveTensionStart) {
            // Clamping means a negative gap leaves no free travel at all, so the offset is never
            // reversed.
            this.negativeTensionStart = Math.max(negativeTensionStart, 0);
            this.positiveTensionStart = Math.max(positiveTensionStart, 0);
        }

        public float getNegativeTensionStart() {
            return negativeTensionStart;
        }

        public float getPositiveTensionStart() {
            return positiveTensionStart;
        }

        @Override
        public String toString() {
            return "TensionBorder{" +
                    "negativeTensionStart=" + negativeTensionStart +
                    ", positiveTensionStart=" + positiveTensionStart +
                    '}';
        }
    }
}
