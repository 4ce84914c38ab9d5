/*
 * Builds a lifecycle scope over an Android Lifecycle. It wraps the lifecycle in a
 * LifecycleEventsObservable, returned by a(), and pairs it with a function that maps the last seen
 * event to the event at which work should end. The static factories take an owner or a lifecycle,
 * plus either the default mapping, a fixed end event or a custom function. Every factory ends in
 * the private constructor.
 */
package com.uber.autodispose.android.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.lifecycle.LifecycleEndedException;
import com.uber.autodispose.lifecycle.d_2;
import com.uber.autodispose.lifecycle.e_2;

import io.reactivex.f_2;
import io.reactivex.n;

/**
 * A basic {@link e_2} implementation for Android {@link Lifecycle.Event}s.
 * <p>Create instances using {@link #a(LifecycleOwner)} or
 * {@link #a(Lifecycle)}.
 */
public final class b implements e_2<Lifecycle.Event> {
  /**
   * Default mapping pairs each opening event with its closing one, so work begun after ON_RESUME
   * ends at ON_PAUSE, and ON_PAUSE maps to ON_STOP.
   */
  private static final d_2<Lifecycle.Event> c =
      lastEvent -> {
        switch (lastEvent) {
          case ON_CREATE:
            return Lifecycle.Event.ON_DESTROY;
          case ON_START:
            return Lifecycle.Event.ON_STOP;
          case ON_RESUME:
            return Lifecycle.Event.ON_PAUSE;
          case ON_PAUSE:
            return Lifecycle.Event.ON_STOP;
          // ON_STOP, ON_DESTROY and ON_ANY land here and throw, because no later closing event is
          // mapped for them.
          default:
            throw
                new LifecycleEndedException("Lifecycle has ended! Last event was " + lastEvent);
        }
      };

  /**
   * End function returned by c(). It is the default mapping, a fixed-event b_2 or a function the
   * caller supplies.
   */
  private final d_2<Lifecycle.Event> a_4;
  private final LifecycleEventsObservable b_3;

  private b(Lifecycle lifecycle,
      d_2<Lifecycle.Event> endFunction) {
    this.b_3 = new LifecycleEventsObservable(lifecycle);
    this.a_4 = endFunction;
  }

  @Override public d_2<Lifecycle.Event> c() {
    return a_4;
  }

  @Override
  public f_2 d() {
    return com.uber.autodispose.lifecycle.f_2.a(this);
  }

  @Override public Lifecycle.Event b() {
    b_3.k();
    return b_3.l();
  }

  // Helper factory functions

  public static b a(LifecycleOwner owner) {
    return a(owner.getLifecycle());
  }

  public static b a(LifecycleOwner owner,
      Lifecycle.Event endEvent) {
    return a(owner.getLifecycle(), endEvent);
  }

  public static b a(
      Lifecycle lifecycle) {
    return a(lifecycle, c);
  }

  /**
   * A fixed end event ignores the last event: with ON_STOP, work started at any point ends at
   * ON_STOP.
   */
  public static b a(
      Lifecycle lifecycle, Lifecycle.Event endEvent) {
    return a(lifecycle, new b_2(endEvent));
  }

  public static b a(
      Lifecycle lifecycle,
      d_2<Lifecycle.Event> endFunction) {
    return new b(lifecycle, endFunction);
  }

  @Override public n<Lifecycle.Event> a() {
    return b_3;
  }

  /**
   * Returns its stored event for every input, without checking that the last event comes before
   * it.
   */
  private static class b_2 implements d_2<Lifecycle.Event> {
    private final Lifecycle.Event a;

    b_2(Lifecycle.Event event) {
      this.a = event;
    }

    @Override public Lifecycle.Event apply(Lifecycle.Event lastEvent) {
      return this.a;
    }
  }
}
