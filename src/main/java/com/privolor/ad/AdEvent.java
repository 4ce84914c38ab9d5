/*
 * Enumerates user actions on a shown native ad; it has one value.
 */
package com.privolor.ad;

/**
 * User actions on a shown native ad. OPEN: the user opened (clicked) the ad.
 */
public enum AdEvent {
    OPEN
}
