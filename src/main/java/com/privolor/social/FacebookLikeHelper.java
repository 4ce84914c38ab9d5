/*
 * Listens on the shared event bus for activity results. When a dialog is held and request code
 * 64209 comes back, it dismisses the dialog, bumps a persisted counter and logs an analytics
 * event. The constructor registers with the bus, so unregister must be called when the owner is
 * done to stop deliveries.
 */
package com.privolor.social;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.navigation.events.ActivityResultEvent;
import com.privolor.utils.BusUtils;
import com.privolor.utils.CooldownCounter;

import com.squareup.otto.Subscribe;

public class FacebookLikeHelper {

    private AlertDialog dialog;
    private CooldownCounter clickCounter;

    public FacebookLikeHelper(Context context) {
        clickCounter = new CooldownCounter(context, "facebook_like_click_native");
        BusUtils.register(this);
    }

    public void unregister() {
        BusUtils.unregister(this);
    }

    @Subscribe
    public void on(ActivityResultEvent rEvent) {

        if (dialog != null && rEvent.requestCode == 64209) {
            dialog.dismiss();
            // Each return from the screen adds one to the counter stored under
            // facebook_like_click_native.
            clickCounter.incrementCooldown();
            Bundle params = new Bundle();
            params.putString("action", "ReturnedFromFacebookLikeScreen");
            AnalyticsEvent.logWithParams("SendToFriendsAfterSelection", params);
        }
    }
}
