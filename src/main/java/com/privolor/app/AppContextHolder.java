/*
 * Gives subclasses a shared context field, filled in through setAppContext.
 */
package com.privolor.app;

import android.content.Context;

public abstract class AppContextHolder {

    protected Context appContext;

    public void setAppContext(WaveApp context) {
        this.appContext = context;
    }

}
