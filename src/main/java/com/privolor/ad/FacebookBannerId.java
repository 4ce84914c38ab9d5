/*
 * Enumerates the banner slots; each ordinal becomes the click order reported to the callback.
 */
package com.privolor.ad;

/**
 * Facebook native banner placements, one per list screen. FacebookAds keeps one ad per id.
 */
public enum FacebookBannerId {
    LOCAL,
    Wave_Categories,
    Wave_New_Native,
    Wave_New_Native_2,
    Wave_Top_Native
}
