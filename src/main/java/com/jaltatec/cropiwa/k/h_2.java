package com.jaltatec.cropiwa.k;

import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class h_2 {
    private b c;
    private b d;
    private Interpolator e;
    private float a;
    private float b;
    private float f;
    private float g;

    public h_2() {
        e = new DecelerateInterpolator(2);
    }

    /**
     * Starts a drag at the touch point. Resistance spans a = 20% of the shorter bounds side and
     * reaches its cap after b = 10a of excess travel. For 500x800 bounds, a=100 and b=1000.
     */
    public void a(float touchX, float touchY, RectF bounds, RectF img) {
        f = touchX;
        g = touchY;
        float minSide = Math.min(bounds.width(), bounds.height());
        a = minSide * 0.20f;
        b = a * 10;
        // Free travel per direction before resistance starts; b clamps negative gaps to 0.
        d = new b(bounds.right - img.right, img.left - bounds.left);
        c = new b(bounds.bottom - img.bottom, img.top - bounds.top);
    }

    public float b(float realY) {
        float dy = realY - g;
        float tension = a(dy, c);
        return g + tension;
    }

    public float a(float realX) {
        float dx = realX - f;
        float tension = a(dx, d);
        return f + tension;
    }

    /**
     * Offsets inside the free travel pass through unchanged. Beyond it, they ease through the
     * interpolator and are capped at tensionStart + a, keeping the sign.
     */
    private float a(float raw, b border) {
        float absRaw = Math.abs(raw);
        float sign = raw >= 0 ? 1 : -1;
        float tensionStart = sign == 1 ? border.b() : border.a();

        // if raw value is under border we pass it as it is
        if (absRaw < tensionStart) {
            return raw;
        } else {
            float excess = absRaw - tensionStart;
            float realTensionStart = tensionStart + a;
            // Example: tensionStart 50, a 100, b 1000; raw 1050 or more returns 150.
            if (absRaw >= b + tensionStart) {
                return realTensionStart * sign;
            } else {
                float interpolatedValue = e.getInterpolation(excess / b);
                float tension = interpolatedValue * a;
                float realValue = tensionStart + tension;
                return realValue * sign;
            }
        }
    }

    private static class b {
        /**
         * Lower tension border
         */
        private float a;
        /**
         * Upper tension border
         */
        private float b;

        private b(float negativeTensionStart, float positiveTensionStart) {
            this.a = Math.max(negativeTensionStart, 0);
            this.b = Math.max(positiveTensionStart, 0);
        }

        public float a() {
            return a;
        }

        public float b() {
            return b;
        }

        @Override
        public String toString() {
            return "TensionBorder{" +
                    "negativeTensionStart=" + a +
                    ", positiveTensionStart=" + b +
                    '}';
        }
    }
}
