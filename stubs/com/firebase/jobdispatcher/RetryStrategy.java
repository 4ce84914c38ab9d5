// Replacement for Firebase JobDispatcher's RetryStrategy (com.firebase:firebase-jobdispatcher, not
// served): a backoff policy with its initial backoff in seconds.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

public final class RetryStrategy {
    /**
     * Only the linear default exists here, and its policy is JobScheduler's constant, not
     * JobDispatcher's own.
     */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(JobInfo.BACKOFF_POLICY_LINEAR, 30);

    final int backoffPolicy;
    final int initialBackoffSeconds;

    private RetryStrategy(int backoffPolicy, int initialBackoffSeconds) {
        this.backoffPolicy = backoffPolicy;
        this.initialBackoffSeconds = initialBackoffSeconds;
    }
}
