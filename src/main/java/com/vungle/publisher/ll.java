/*
 * Member injector for li.a instances. Field a gets the li provider itself, and field b gets the
 * value the ko.a provider returns at injection time.
 */
package com.vungle.publisher;

import javax.inject.Provider;

public final class ll implements g.b {
    private final Provider<li> b;
    private final Provider<ko.a> c;

    public static g.b<li.a> a(Provider<li> lazyProvider,
            Provider<ko.a> valueProvider) {
        return new ll(lazyProvider, valueProvider);
    }

    private ll(Provider<li> lazyProvider,
            Provider<ko.a> valueProvider) {
        // These checks run only when assertions are enabled; otherwise null providers are stored.
        assert lazyProvider != null;
        this.b = lazyProvider;
        assert valueProvider != null;
        this.c = valueProvider;
    }

    @Override
    public final void injectMembers(Object o) {
        li.a instance = (li.a) o;
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.a = b;
            instance.b = c.get();
        }
    }
}
