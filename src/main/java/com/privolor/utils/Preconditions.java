/*
 * Throws a RuntimeException carrying msg when predicate is false, and returns normally otherwise.
 */
package com.privolor.utils;

public class Preconditions {
    public static void check(boolean predicate, String msg) {
        if (!predicate) {
            throw new RuntimeException(msg);
        }
    }
}
