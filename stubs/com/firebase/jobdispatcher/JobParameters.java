// Replacement for Firebase JobDispatcher's JobParameters (com.firebase:firebase-jobdispatcher, not
// served): what a running job is told about itself.
package com.firebase.jobdispatcher;

/**
 * Only tag and service here; JobDispatcher's interface also exposes extras, trigger and
 * constraints.
 */
public interface JobParameters {
    String getTag();

    String getService();
}
