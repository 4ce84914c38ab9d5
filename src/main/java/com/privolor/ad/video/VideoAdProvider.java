package com.privolor.ad.video;

/**
 * A video ad source that can be started and then polled for readiness.
 */
public interface VideoAdProvider {
    void start();

    /**
     * @return True if ad is ready
     */
    boolean isAvailable();
}
