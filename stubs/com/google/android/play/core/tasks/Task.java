// Stand-in for Play Core's com.google.android.play.core.tasks.Task (not served by any registry):
// a task that is already finished, with a result or an error, and calls its listeners on the main
// thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forError(Exception error) {
        return new Task<>(null, error);
    }

    public boolean isComplete() {
        // Always finished; a real Play Core task can still be pending.
        return true;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        // Gives null on error; the real task throws.
        return result;
    }

    public Exception getException() {
        return error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(error));
        return this;
    }
}
