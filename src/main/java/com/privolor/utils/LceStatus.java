package com.privolor.utils;

/**
 * Represents the status of loading, exceptions and content.
 */
public enum LceStatus {

    /**
     * Outcome of a load: finished with content, failed, or still running.
     */
    SUCCESS,
    FAILURE,
    IN_FLIGHT,
}
