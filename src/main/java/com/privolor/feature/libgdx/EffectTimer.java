/*
 * Decides when an effect counts as finished, by either of two rules: a countdown that restart sets
 * to duration and update lowers, or a position that has moved at least arrivalDistance from an
 * origin. The constructor calls reset, which zeroes the countdown and moves the origin to
 * infinity, so a timer reports finished until restart is called and both origin and position are
 * set.
 */
package com.privolor.feature.libgdx;

import com.badlogic.gdx.math.Vector2;

class EffectTimer {

    private Vector2 origin = new Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    private final float duration;
    private final float arrivalDistance;
    private float timeLeft;

    /**
     * Example: after setOrigin(100, 100) and setPosition(100, 130) the distance is 30, enough for
     * the preset's 25 but not for christmas's 150.
     */
    private boolean isArrived() {
        return position.dst(origin) >= arrivalDistance;
    }

    private Vector2 position = new Vector2(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

    public static EffectTimerBuilder newBuilder() {
        return new EffectTimerBuilder();
    }

    public void setPosition(float x, float y) {
        position.x = x;
        position.y = y;
    }

    public void setOrigin(float x, float y) {
        origin.x = x;
        origin.y = y;
    }

    public static EffectTimer defaultPreset;


    static {
        EffectTimerBuilder builder = EffectTimer.newBuilder();
        builder.setDuration(0.3f);
        builder.setArrivalDistance(25);
        defaultPreset = builder.build();

    }

    public void restart() {
        timeLeft = duration;
    }

    public static final class EffectTimerBuilder {
        private float duration = 0.3f;
        private float arrivalDistance;


        private EffectTimerBuilder() {
            arrivalDistance = Float.POSITIVE_INFINITY;
        }

        public EffectTimerBuilder setArrivalDistance(float arrivalDistance) {
            this.arrivalDistance = arrivalDistance;
            return this;
        }


        public EffectTimerBuilder setDuration(float duration) {
            this.duration = duration;
            return this;
        }

        public EffectTimer build() {
            return new EffectTimer(this);
        }
    }

    private EffectTimer(EffectTimerBuilder builder) {
        duration = builder.duration;
        arrivalDistance = builder.arrivalDistance;
        reset();
    }

    public void update(float deltaTime) {
        // Counting stops once timeLeft reaches zero or below, so it overshoots by at most one
        // step: 0.3 with steps of 0.016 ends near -0.004 after 19 calls.
        if (timeLeft > 0) timeLeft -= deltaTime;
    }

    public void reset() {
        if (origin == null) origin = new Vector2();
        origin.x = Float.POSITIVE_INFINITY;
        origin.y = Float.POSITIVE_INFINITY;
        timeLeft = 0;
    }

    public boolean isFinished() {
        boolean timeHasEnded = timeLeft <= 0;
        boolean isArrived = isArrived();
        return timeHasEnded || isArrived;
    }

}
