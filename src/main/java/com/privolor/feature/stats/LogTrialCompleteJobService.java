/*
 * Schedules a one-off job for 12 to 24 hours ahead that, once a network is available, asks
 * BillingManager for purchases and logs a trial-complete event for qualifying subscriptions. Each
 * run books the next one right after starting the billing query, so the check keeps recurring at
 * that spacing. A subscription qualifies only if its SKU is one of three listed ids, it is
 * auto-renewing, and the stored purchase time is at least 84 hours old.
 */
package com.privolor.feature.stats;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.privolor.billing.BillingManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.helper.EventLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogTrialCompleteJobService extends JobService {
    private static final int windowStartSeconds = (int)TimeUnit.HOURS.toSeconds(12);
    private static final int windowEndSeconds = (int)TimeUnit.HOURS.toSeconds(24);
    private static final JobTrigger trialWindowTrigger =
            Trigger.executionWindow(windowStartSeconds, windowEndSeconds);
    /**
     * 84 hours, that is three and a half days after the stored purchase time.
     */
    private static final long maxTrialAgeMillis =
            TimeUnit.HOURS.toMillis(84);

    @Override
    public boolean onStartJob(final JobParameters job) {
        if ("TrialCompleteJob".equals(job.getTag())) {
            checkPurchases();
        }
        // Returning false tells the dispatcher the job has no work still running.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters job) {
        return false;
    }

    public static void scheduleJob(Context context) {
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Non-recurring with a 12 to 24 hour window; with replace set to false, an already pending
        // job with the same tag is kept rather than reset.
        Job myJob = dispatcher.newJobBuilder()
                .setService(LogTrialCompleteJobService.class)
                .setTag("TrialCompleteJob")
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(trialWindowTrigger)
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();
        dispatcher.mustSchedule(myJob);
    }

    private void checkPurchases() {
        new BillingManager(getApplication(),
                new BillingManager.PurchaseListener() {
                    @Override
                    public void onBillingReady() {
                    }
                    @Override
                    public void onConsumed(String purchaseToken, int billingResponseCode) {
                    }

                    @Override
                    public void onBillingError() {
                    }

                    @Override
                    public void onPurchasesVerified(List<Purchase> purchases) {
                    }

                    @Override
                    public void onPurchaseCancelled(List<Purchase> purchases) {
                    }

                    // The only callback that does anything; a null or empty list ends here without
                    // logging.
                    @Override
                    public void onSubscriptionsQueried(List<Purchase> purchases) {
                        if (purchases == null || purchases.size() == 0) {
                            return;
                        }
                        for (Purchase p : purchases) {
                            reportPurchase(p);
                        }
                    }
                });
        // Called right after the billing query starts rather than after its results, so the next
        // check is booked even when billing reports an error.
        scheduleJob(getApplicationContext());
    }

    private void reportPurchase(Purchase p) {
        // check SKU
        boolean isValid =
                "wavelwpro_monthly".equals(p.getSku())
                        || "wavelwpro_y1".equals(p.getSku())
                        || "wavelwpro_y2".equals(p.getSku());

        if (!isValid)
            return;

        // Reporting also requires an auto-renewing subscription.
        if (!p.isAutoRenewing())
            return;

        // check when purchased
        long then = AppPreferences.getSubscriptionPurchaseMillis(getApplicationContext());
        // Example: a purchase stored 80 hours ago gives 80 < 84, so nothing is logged. A later run
        // 12 to 24 hours on sees 92 to 104 hours and logs the event.
        if (System.currentTimeMillis() - then < maxTrialAgeMillis)
            return;

        // finally report event
        final EventLogger eventLogger = new EventLogger(getApplication());
        eventLogger.logSubscriptionTrialComplete(p.getSku());
    }
}
