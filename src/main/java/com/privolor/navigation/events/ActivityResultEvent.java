/*
 * Immutable carrier of an activity result; the fields are public and final, and data is whatever
 * Intent the result delivered, including null.
 */
package com.privolor.navigation.events;

import android.content.Intent;

/**
 * An activity result handed on to bus subscribers. Note the argument order: result code first,
 * as BaseActivity.onActivityResult passes it.
 */
public class ActivityResultEvent {
    public final int resultCode;
    public final int requestCode;
    public final Intent data;

    public ActivityResultEvent(int resultCode, int requestCode, Intent data) {
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        this.data = data;
    }
}
