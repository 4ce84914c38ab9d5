/*
 * Holds a six-row slot table of ad networks with a matching ad object per row, and shows the first
 * row whose status is "ok". A show counter checked against a maximum (4 unless setMaxShows changes
 * it) gates both readiness checks, so once the limit is reached the manager reports that no ad is
 * loaded.
 */
package com.privolor.ad;

import android.app.Activity;
import android.os.Handler;

import com.facebook.ads.InterstitialAd;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class InterstitialManager {

    private Handler mainHandler = new Handler();
    private InterstitialAd[] fbAds = new InterstitialAd[6];
    private com.google.android.gms.ads.InterstitialAd[] admobAds = new com.google.android.gms.ads.InterstitialAd[6];
    private String[][] slots;
    private int shownCount = 0;
    private int maxShows = 4;

    /**
     * set by the caller before an ad is shown
     */
    public interface Listener {
    }

    public Listener listener;

    public InterstitialManager(Activity activity, String[][] slots) {
        this.slots = slots;
        AppEventsLogger.newLogger(activity.getApplicationContext());
        FirebaseAnalytics.getInstance(activity.getApplicationContext());
    }

    public void setMaxShows(int max) {
        this.maxShows = max;
    }

    public boolean hasLoadedAd() {
        if (isLimitReached()) return false;
        for (int i = 0; i < 6; i++) {
            if ("ok".equals(slots[i][2])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLoadedFacebookAd() {
        if (isLimitReached()) return false;
        for (int i = 0; i < 6; i++) {
            if (slots[i][2].equals("ok")) {
                if (slots[i][0].equals("fb")) return true;
            }
        }
        return false;
    }

    /**
     * Acts on the first row marked "ok", so lower indexes win. It does not check the show limit
     * itself, so callers check hasLoadedAd first. The counter goes up as soon as such a row is
     * found, whether or not the network object reports that its ad is loaded.
     */
    public void showLoadedAd() {
        for (int i = 0; i < 6; i++) {
            // the first slot marked "ok" is shown
            if ("ok".equals(slots[i][2])) {
                if ("fb".equals(slots[i][0])) {
                    if (fbAds[i].isAdLoaded()) {
                        fbAds[i].show();
                    }
                }
                else if ("admob".equals(slots[i][0])){
                    if (admobAds[i] != null && admobAds[i].isLoaded()) {
                        admobAds[i].show();
                    }
                }
                shownCount++;
                return;
            }
        }
    }

    public boolean isLimitReached() {
        // With the default maximum of 4, the fourth show makes 4 >= 4 true, and every later
        // readiness check then returns false.
        return shownCount >= maxShows;
    }

    public void setPlacement(String placementId) {
    }
}
