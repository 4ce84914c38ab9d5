// Replacement for Firebase JobDispatcher's JobService (com.firebase:firebase-jobdispatcher, not
// served). It is itself an Android JobService, so Android's JobScheduler starts the app's subclass
// directly (declare each subclass in the manifest with android:permission=
// "android.permission.BIND_JOB_SERVICE") and this class hands the run to the app's
// onStartJob/onStopJob. A job that returns true from onStartJob runs until Android stops it.
package com.firebase.jobdispatcher;

import android.os.PersistableBundle;

/**
 * Unlike JobDispatcher's JobService, which extends Service, this one has no
 * jobFinished(JobParameters, boolean); only the platform's jobFinished taking
 * android.app.job.JobParameters is inherited.
 */
public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(parameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(parameters(params));
    }

    private static JobParameters parameters(android.app.job.JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final String tag = extras.getString(GooglePlayDriver.EXTRA_TAG);
        final String service = extras.getString(GooglePlayDriver.EXTRA_SERVICE);
        return new JobParameters() {
            @Override public String getTag() { return tag; }
            @Override public String getService() { return service; }
        };
    }
}
