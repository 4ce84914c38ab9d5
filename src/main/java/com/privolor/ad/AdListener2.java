/*
 * Callbacks that a full-screen native ad uses to report its loading, ready, closed and failed
 * states.
 */
package com.privolor.ad;

public interface AdListener2 {
    void onAdLoading();
    void onAdLoaded();
    void onAdClosed();
    void onError();
}
