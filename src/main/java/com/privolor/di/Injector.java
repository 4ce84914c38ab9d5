/*
 * Pairs a module with the class meant to receive it; both are fixed at construction.
 */
package com.privolor.di;

/**
 * A bus event asking for module's objects to be handed to instances of target.
 */
public class Injector {
    public final Module module;
    public final Class<?> target;

    public Injector(Module module, Class<?> target) {
        this.module = module;
        this.target = target;
    }
}
