/*
 * Runs RunApp through JUnit, prints each failure's header and stack trace to stderr, prints a
 * one-line outcome, and ends the process with 0 on success or 1 on failure.
 */
package com.privolor;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plain main(): runs RunApp through JUnit so that Robolectric's runner builds its sandbox.
 * mvn -q test-compile exec:java@start   (exits the Maven JVM with 0/1 when done)
 */
public final class Main {
    public static void main(String[] args) {
        // runClasses runs RunApp's test methods in this JVM and collects failures instead of
        // throwing them.
        Result r = JUnitCore.runClasses(RunApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTestHeader());
            System.err.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "start OK" : "start FAILED");
        // Robolectric leaves a non-daemon "SDK 35 Main Thread" running: without exit() the JVM
        // (and exec:java, which joins non-daemon threads) never ends.
        System.out.flush();
        // The exit code follows the JUnit result, so a script can tell success from failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
