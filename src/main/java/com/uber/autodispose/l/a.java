package com.uber.autodispose.l;

import io.reactivex.c0.d_2;

/**
 * Registry for thread check functions. A checker held in {@link #a_4} takes precedence over the
 * default passed to {@link #a(d_2)}.
 */
public final class a {
  /**
   * Volatile so an override set on another thread is seen. It is read once so the null check and
   * the call use the same checker.
   */
  private static volatile d_2 a_4;

  /**
   * Checks the current thread context with the override checker if one is set, else with the
   * given default.
   *
   * @param defaultChecker the default to check for the current thread context
   * @return the result of the checker that was used
   */
  public static boolean a(d_2 defaultChecker) {
    // Null default is rejected even when an override is set.
    if (defaultChecker == null) {
      throw new NullPointerException("defaultChecker == null");
    }
    d_2 initializedChecker = a_4;
    try {
      if (initializedChecker == null) {
        initializedChecker = defaultChecker;
      }
      return initializedChecker.a();
    } catch (Exception exception) {
      // A failing checker propagates from this call instead of yielding false.
      throw
          io.reactivex.exceptions.a.a(exception);
    }
  }
}
