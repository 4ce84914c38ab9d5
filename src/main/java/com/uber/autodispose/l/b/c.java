package com.uber.autodispose.l.b;

import android.os.Looper;

import com.uber.autodispose.safety.a;

/** A static object to check for the main thread. */
public class c {

  /**
   * True only when the calling thread's looper is the main looper. Threads without a looper get
   * false.
   */
  private static final io.reactivex.c0.d_2 a_4 =
      () -> Looper.myLooper() == Looper.getMainLooper();

  public static boolean a() {
    return a.a(a_4);
  }
}
