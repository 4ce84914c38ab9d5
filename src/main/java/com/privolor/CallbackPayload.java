/*
 * Pairs an arbitrary payload with a Boolean-typed FinishCallback, both held in public mutable
 * fields.
 */
package com.privolor;

import com.privolor.utils.FinishCallback;

public class CallbackPayload {
    public Object payload;
    public FinishCallback<Boolean> callback;

    public CallbackPayload(Object load, FinishCallback<Boolean> c) {
        callback = c;
        payload = load;
    }
}
