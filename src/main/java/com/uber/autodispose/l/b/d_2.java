package com.uber.autodispose.l.b;

import io.reactivex.disposables.b;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link b} implementation that is to be disposed on the main thread. This
 * allows for a particular implementation to structure whatever is necessary in {@link
 * #a()} without fear of threading barriers.
 */
public abstract class d_2 implements b {

  private final AtomicBoolean a_4 = new AtomicBoolean();

  @Override public final boolean d() {
    return a_4.get();
  }

  @Override public final void dispose() {
    // compareAndSet makes a() run at most once across repeated or concurrent calls. d() reports
    // true at once, possibly before a() has run.
    if (a_4.compareAndSet(false, true)) {
      if (c.a()) {
        a();
      } else {
        // Off the main thread, a() is handed to this scheduler instead of running inline.
        io.reactivex.b0.c.a.a()
            .a(this::a);
      }
    }
  }

  /**
   * Called once when disposed, always on the main thread.
   */
  protected abstract void a();
}
