/*
 * Status values an ad manager records for each ad as it moves through its life cycle.
 */
package com.privolor.ad;

/**
 * Life cycle of one ad as reported by the ad managers: CREATED before the first load, then
 * LOADING, READY or ERROR, and OPENED, IMPRESSION, CLOSED once it is shown.
 */
public enum AdStatus {
    CREATED,
    LOADING,
    READY,
    ERROR,
    OPENED,
    IMPRESSION,
    CLOSED
}
