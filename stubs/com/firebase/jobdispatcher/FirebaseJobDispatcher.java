// Replacement for Firebase JobDispatcher's FirebaseJobDispatcher (com.firebase:firebase-jobdispatcher,
// not served): schedules through its driver, which uses Android's JobScheduler.
package com.firebase.jobdispatcher;

/**
 * mustSchedule passes the job to the driver and throws ScheduleFailedException for any result
 * other than SCHEDULE_RESULT_SUCCESS.
 */
public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        if (driver.schedule(job) != SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("Failed to schedule job " + job.getTag());
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
