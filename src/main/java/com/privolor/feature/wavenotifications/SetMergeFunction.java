package com.privolor.feature.wavenotifications;

import io.reactivex.functions.BiFunction;

/**
 * Stores the cover bitmap (first value) as bigImage and the preview bitmap (second value) as image
 * on the owner, then returns the same owner object.
 */
public final class SetMergeFunction implements BiFunction {
    private final NotificationHelper.NotificationData owner;

    public SetMergeFunction(NotificationHelper.NotificationData notificationData) {
        this.owner = notificationData;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        NotificationHelper.NotificationData owner = this.owner;
        owner.bigImage = ((NotificationHelper.BitmapHolder) obj).bitmap;
        owner.image = ((NotificationHelper.BitmapHolder) obj2).bitmap;
        return owner;
    }
}
