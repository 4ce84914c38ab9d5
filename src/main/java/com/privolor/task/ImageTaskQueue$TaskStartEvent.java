/*
 * Wraps an image request together with a state that starts at start. The request sets the state on
 * success or error and posts this same object again.
 */
package com.privolor.task;

public class ImageTaskQueue$TaskStartEvent {

    ImageLoader.ImageRequest request;

    State state = State.start;

    public ImageTaskQueue$TaskStartEvent(ImageLoader.ImageRequest request) {
        this.request = request;
    }

    public void start() {
        request.start();
    }

    @Override
    public String toString() {
        // Gives for example "error cr 12345" for a failed request whose hashCode is 12345.
        return state.name() + " cr " + request.hashCode();
    }

    public enum State {
        start, success, error
    }
}
