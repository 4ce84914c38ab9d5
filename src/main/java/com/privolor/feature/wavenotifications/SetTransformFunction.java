package com.privolor.feature.wavenotifications;

import androidx.palette.graphics.Palette;

import io.reactivex.functions.Function;

/**
 * Stores its input as the owner's palette, then returns the owner itself rather than a new object.
 */
public final class SetTransformFunction implements Function {
    private final NotificationHelper.NotificationData owner;

    public SetTransformFunction(NotificationHelper.NotificationData notificationData) {
        this.owner = notificationData;
    }

    @Override
    public final Object apply(Object obj) {
        NotificationHelper.NotificationData owner = this.owner;
        owner.palette = (Palette) obj;
        return owner;
    }
}
