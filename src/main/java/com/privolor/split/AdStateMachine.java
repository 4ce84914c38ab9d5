/*
 * Decides whether an ad may be shown for start and cover-click events by stepping through three
 * states. On start, an available ad moves to SkipFirstCoverClick and is shown only if a persisted
 * two-hour cooldown has expired, which also restarts it; no ad moves straight to CoverClickLoop.
 * The first cover click after that is skipped, and in the loop every other click with an ad
 * available shows one.
 */
package com.privolor.split;

import android.content.Context;

import com.privolor.utils.TimeCooldown;

import java.util.concurrent.TimeUnit;

public class AdStateMachine {

    private TimeCooldown cooldown;

    public enum State {
        Start, SkipFirstCoverClick, CoverClickLoop

    }
    public enum Event {
        OnStart, OnCoverClick
    }

    State state = State.Start;
    private int count;

    public AdStateMachine(Context context, State state) {
        this.state = state;
        cooldown = new TimeCooldown(context,
                "app_start_ad_cooldown_v2", TimeUnit.HOURS.toMillis(2));
    }

    private void setState(State state) {
        this.state = state;
    }

    public boolean canShowAd(Event event, boolean adAvailable) {
        switch (state) {

            case Start:
                switch (event) {
                    case OnStart:
                        if (!adAvailable) {
                            setState(State.CoverClickLoop);
                        } else {
                            setState(State.SkipFirstCoverClick);
                            boolean expired = cooldown.isCooldownExpired();
                            if (expired) {
                                cooldown.startDefaultCooldown();
                            }
                            return expired;
                        }

                }
                break;
            case SkipFirstCoverClick:
                switch (event) {
                    case OnCoverClick:
                        setState(State.CoverClickLoop);
                        return false;
                }
                break;

            case CoverClickLoop:
                switch (event) {
                    case OnCoverClick:
                        // The count grows only on clicks with an ad, so three such clicks give
                        // counts 1, 2 and 3 and show ads on the first and third.
                        count += adAvailable? 1:0;
                        boolean countResult = count % 2 == 1;
                        return
                                countResult && adAvailable;

                }
                break;
        }

        return false;
    }
}
