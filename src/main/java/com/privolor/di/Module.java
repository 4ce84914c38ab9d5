package com.privolor.di;

/**
 * What an Injector hands to its target class; implementations carry the objects to provide.
 */
public interface Module {
}
