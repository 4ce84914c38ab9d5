/*
 * isAvailable-style checks aside, isLoaded and show each throw NullPointerException, via throw
 * null, whenever called.
 */
package com.privolor.ad;

public class RewardedAdStub {

    public boolean isLoaded() {
        throw null;
    }

    public void show() {
        throw null;
    }
}
