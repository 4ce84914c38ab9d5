/*
 * When the base receiver reports a keyboard-theme install, this subclass posts a
 * KeyboardThemeInstalled event on the shared bus.
 */
package com.privolor.receiver;

import android.content.Context;

import com.privolor.data.KeyboardThemeInstalled;
import com.privolor.utils.BusUtils;

public class ApkStatusListenerImpl extends ApkStatusListener {

    @Override
    protected void onThemeInstalled(Context context) {
        BusUtils.getBus().post(new KeyboardThemeInstalled());
    }
}
