/*
 * Gives every engagement test the same setup and helpers. start() points the app at a fresh
 * BackendStub, starts AppHost and empties the queues of started services and activities; stop()
 * undoes it. Waits advance the paused main looper in 50 ms steps and also sleep real time, so both
 * posted tasks and background threads move forward. The nextStarted* helpers take intents off the
 * one shared started-activity queue, so an intent a helper skips is gone for later callers.
 * runStartedServices and runJob do what Android would otherwise do: they run started services and
 * scheduled JobServices.
 */
package com.privolor.engage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.PersistableBundle;

import com.privolor.AppHost;
import com.privolor.backendstub.BackendStub;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared setup of the engagement tests: backend stand-in, host, bounded waits, scheduled jobs. */
final class Host {
    private Host() {
    }

    /**
     * The stub is started and the app pointed at it before AppHost.start, so the app already has
     * the stub's address when it starts.
     */
    static Application start() throws Exception {
        BackendStub.pointAppAt(BackendStub.start());
        Application app = AppHost.start();
        // What an earlier test started is not this process's.
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return app;
    }

    static void stop() {
        BackendStub.stop();
        BackendStub.pointAppAt(null);
    }

    /**
     * Idles the main looper until the condition holds, for at most a minute: a bound that a
     * loaded machine does not reach, where the condition is expected to come true.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds gives 1200 steps of the loop below.
        return waitFor(condition, 60);
    }

    /** Idles the main looper until the condition holds, for at most the given seconds. */
    static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each step is 50 ms of looper time plus a 50 ms real sleep, so seconds=1 gives 20 steps.
        // It returns as soon as the condition holds after a step. With seconds of zero or less the
        // loop is skipped and only the final idle and check run.
        for (int i = 0; i < seconds * 20; i++) {
            // idleFor runs the main-looper tasks due within the next 50 ms of the paused clock.
            // The sleep after the check gives real threads, such as network calls to the stub,
            // time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // After the last step, one more idle runs whatever is due now, and the result is returned,
        // not thrown. Callers either assert it or ignore it, and waitFor(() -> false, n) works as
        // a fixed pause of n seconds.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * The step count uses integer division: 500 gives 10 steps, 120 gives 2 (100 ms), and anything
     * under 50 does nothing.
     */
    static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * NotificationApiClient builds its client for the API root when its class loads, once per
     * process on Android; the test runner keeps classes across tests, so this builds it again for
     * the backend stand-in started for this test, as a new process would.
     */
    static void newProcessNotificationClient() throws Exception {
        // The static field is found by the name "retrofit", so renaming it in
        // NotificationApiClient breaks this with NoSuchFieldException. getApiRoot is read at call
        // time, which is why the tests call this right after Host.start.
        java.lang.reflect.Field field = com.privolor.feature.wavenotifications.NotificationApiClient.class
                .getDeclaredField("retrofit");
        field.setAccessible(true);
        // The field is static, so null is passed as the target object.
        field.set(null, new retrofit2.Retrofit.Builder()
                .baseUrl(com.privolor.config.prefs.ServerUrls.getApiRoot())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build());
    }

    /** The next activity started (by anyone) of the given class, skipping others; null if none. */
    static android.content.Intent nextStarted(Class<?> activity) {
        // Every intent this loop passes is removed from the queue, including those of other
        // classes. Implicit intents with no component never match.
        android.content.Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        return null;
    }

    /**
     * The next start of the given activity, closing (back) the full-screen native ads the app
     * shows on the way, as a user does; null if none comes within a minute.
     */
    static android.content.Intent nextStartedPastAds(Class<?> activity) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals; the
        // match is written into it.
        android.content.Intent[] found = new android.content.Intent[1];
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        waitFor(() -> {
            android.content.Intent intent;
            // Each poll empties the queue. A native ad is built, set up and closed with back,
            // which may start the next activity, and that start is seen on a later poll. Other
            // activities are dropped. A null component becomes "", which matches neither class.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(com.privolor.ad.NativeFullscreenActivity.class.getName())) {
                    Robolectric.buildActivity(com.privolor.ad.NativeFullscreenActivity.class, intent).setup().get().onBackPressed();
                } else if (name.equals(activity.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // This is still null if the minute ran out, because the result of waitFor is not checked
        // here.
        return found[0];
    }

    /** The next ACTION_VIEW intent started (a store, browser or app page), skipping others. */
    static android.content.Intent nextStartedView() {
        // Like nextStarted, this consumes the non-VIEW intents it skips.
        android.content.Intent intent;
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /**
     * Launches MainActivity as the launcher does and goes through its startup as a user does
     * (skipping the subscribe offer), until the loading screen is gone; at most a minute.
     */
    static com.privolor.ui.activity.MainActivity startMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume before polling begins.
        com.privolor.ui.activity.MainActivity main =
                Robolectric.buildActivity(com.privolor.ui.activity.MainActivity.class).setup().get();
        waitFor(() -> {
            // On each poll a visible offer is skipped and any activity opened for a result is
            // cancelled. The test counts as ready only when no offer fragment remains, the overlay
            // is hidden and the main container holds a fragment. A poll that clicks skip still
            // sees offer as non-null, so readiness comes on a later poll.
            androidx.fragment.app.Fragment offer = main.getSupportFragmentManager().findFragmentByTag("SubscriptionOffer");
            if (offer != null && offer.getView() != null) {
                offer.getView().findViewById(com.privolor.livewallpaperpro.R.id.subscription_offer_skip).performClick();
            }
            // An offer opened for a result (the call-screen promo): the user closes it.
            org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            if (opened != null) shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
            return offer == null && !main.isLoadingOverlayShown()
                    && main.getSupportFragmentManager().findFragmentById(com.privolor.navigation.ScreenLayer.MAIN.getContainerId()) != null;
        });
        // The activity is returned even if the wait timed out, so callers' own assertions see
        // whatever state it reached.
        return main;
    }

    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /** Runs the services the app has started since the last call, as Android would (one instance each). */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        android.content.Intent intent;
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A started service with no component is not run here.
            if (intent.getComponent() == null) continue; // another app's service (the store's)
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> controller = services.get(name);
            try {
                // A controller whose service belongs to another Application, such as one from an
                // earlier test, is rebuilt, so the service never runs in a stale app.
                if (controller == null || controller.get().getApplication() != app) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                // A known service gets each further intent through onStartCommand on the same
                // instance and is not created again. The start id passed is the map's current
                // size.
                controller.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                // A service class that cannot be loaded fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }

    /** The job that JobScheduler holds for the service, or null. */
    static JobInfo pendingJob(Context context, Class<?> service) {
        // The first pending job whose service class matches is returned; any later jobs for the
        // same service are not looked at.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) return job;
        }
        return null;
    }

    /** Runs a scheduled job as JobScheduler does: binds its service and calls onStartJob. */
    @SuppressWarnings("unchecked")
    static boolean runJob(Context context, JobInfo job) throws Exception {
        // Each call builds and creates a new service instance and calls onStartJob directly.
        // Neither jobFinished nor onStopJob is driven, and the boolean returned is onStartJob's
        // own result.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(type).create().get();
        return service.onStartJob(parameters(job.getId(), job.getExtras()));
    }

    private static JobParameters parameters(int id, PersistableBundle extras) throws Exception {
        // JobParameters constructors are not public, so the one with the most parameters is chosen
        // by reflection. On a tie the first one found is kept, because the comparison is strict.
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) longest = c;
        }
        Class<?>[] types = longest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        // Arguments are filled by type: the first int gets the job id and later ints get 0;
        // PersistableBundle gets the extras; booleans get false and longs 0. Any other type stays
        // null. For example (int, PersistableBundle, int, boolean) becomes (id, extras, 0, false).
        for (int i = 0; i < types.length; i++) {
            if (types[i] == PersistableBundle.class) args[i] = extras;
            else if (types[i] == int.class) { args[i] = idSet ? 0 : id; idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
        }
        // Required because the chosen constructor is not public.
        longest.setAccessible(true);
        return (JobParameters) longest.newInstance(args);
    }
}
