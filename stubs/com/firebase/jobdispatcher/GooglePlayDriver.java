// Replacement for Firebase JobDispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher,
// not served): no Google Play services; it hands jobs to Android's JobScheduler.
package com.firebase.jobdispatcher;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

public class GooglePlayDriver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";
    static final String EXTRA_SERVICE = "com.firebase.jobdispatcher.service";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Android's job id for a tag: one pending job per tag, as in JobDispatcher. */
    static int jobId(String tag) {
        return tag.hashCode();
    }

    int schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        int id = jobId(job.getTag());
        if (!job.replaceCurrent) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
            }
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.getTag());
        extras.putString(EXTRA_SERVICE, job.getService());
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setBackoffCriteria(job.retryStrategy.initialBackoffSeconds * 1000L, job.retryStrategy.backoffPolicy);
        if (job.recurring) {
            // Only windowEnd is used, as the period; windowStart is dropped here, whereas
            // JobDispatcher also gives Google Play services the window's width as flex.
            builder.setPeriodic(job.trigger.windowEnd * 1000L);
        } else {
            builder.setMinimumLatency(job.trigger.windowStart * 1000L)
                    .setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }
        // Any other constraint bit is ignored in this stub, unlike JobDispatcher, which also
        // honors its unmetered-network, charging and idle constraints.
        if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        // Surviving a reboot needs RECEIVE_BOOT_COMPLETED, as with JobDispatcher.
        if (job.lifetime == Lifetime.FOREVER && context.checkCallingOrSelfPermission(
                Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
            builder.setPersisted(true);
        }
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
    }
}
