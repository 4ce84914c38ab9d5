package com.privolor.feature.wavenotifications;

import io.reactivex.functions.BiFunction;

/**
 * Passes two BitmapHolder values and the owner to NotificationHelper.access$8700, then returns the
 * same owner object.
 */
public final class SetMergeFunction implements BiFunction {
    private final NotificationHelper.NotificationData owner;

    public SetMergeFunction(NotificationHelper.NotificationData notificationData) {
        this.owner = notificationData;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        NotificationHelper.NotificationData owner = this.owner;
        NotificationHelper.access$8700(owner, (NotificationHelper.BitmapHolder) obj, (NotificationHelper.BitmapHolder) obj2);
        return owner;
    }
}
