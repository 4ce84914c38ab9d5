// Stand-in for Play Core's com.google.android.play.core.tasks.OnSuccessListener.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
