/*
 * A view exposes all of its inputs merged into one stream and receives each resulting state
 * through onItemsLoaded.
 */
package com.privolor.state;

import io.reactivex.Observable;

/**
 * The view side of a Reducer: it sends its inputs as one stream and renders each state.
 */
public interface Store<I extends Input, S extends State> {

    Observable<I> combinedStream();

    void onItemsLoaded(S state);
}
