/*
 * Holds at most one Component per concrete class, keyed by the object's runtime class, so a later
 * put of the same class replaces the earlier one. Lookups must use that exact class: a subclass
 * instance is not found under its parent type. markConsumed and hasConsumed use a Consumed
 * component as a flag.
 */
package com.privolor.feature.state;

import com.privolor.feature.state.components.Consumed;

import java.util.HashMap;

public class ComponentStore {
    private HashMap<Class<? extends Component>, Component> components;

    private ComponentStore() {
        components = new HashMap<>();
    }

    public static <T extends Component> ComponentStore of(
            T... components
    ) {
        ComponentStore store = new ComponentStore();
        for (Component component : components) {
            // A null argument fails here on getClass(), unlike put, which skips nulls.
            store.components.put(component.getClass(), component);
        }
        return store;
    }

    public <T extends Component> boolean has(Class<T> type) {
        if (components == null) {
            return false;
        } else {
            return components.get(type) != null;
        }
    }

    public boolean hasConsumed() {
        return components.get(Consumed.class) != null;
    }

    public <T extends Component> T get(Class<? extends Component> clazz) {
        if (components == null) {
            return null;
        }
        // Unchecked cast: the caller's inferred T decides the type, so a mismatch with the stored
        // instance surfaces as a ClassCastException where the result is used.
        return (T) components.get(clazz);
    }

    public <T extends Component> void put(T component) {
        if (component == null) {
            return;
        }
        components.put(component.getClass(), component);
    }

    public void markConsumed() {
        put(new Consumed());
    }
}
