/*
 * Takes the whole input stream in a single call and exposes the states derived from it as a
 * separate stream that views subscribe to.
 */
package com.privolor.state;

import io.reactivex.Observable;

/**
 * Folds a stream of inputs into a stream of states.
 */
public interface Reducer<I extends Input, S extends State> {

    void processIntents(Observable<I> intents);

    Observable<S> getStates();
}
