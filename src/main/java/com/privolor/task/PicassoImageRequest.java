/*
 * Adapts a Picasso request to ImageRequest. into() records the target view and callback and wraps
 * the request in a task event. It then posts that event on the bus when the sequential queue flag
 * is on, or starts loading at once. start() runs the Picasso load, posts the outcome on the same
 * event when the queue flag is on, and may retry a failure once before the caller's callback hears
 * of it. into() must come before start(), because it sets the view, callback and event that the
 * load and its callbacks use.
 */
package com.privolor.task;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import com.privolor.feature.Config;
import com.privolor.logging.CrashReporter;
import com.privolor.utils.BusUtils;

public class PicassoImageRequest implements ImageLoader.ImageRequest {

    RequestCreator requestCreator;

    ImageView imageView;

    /**
     * With the retry flag on, the first failure restarts the load and the second goes to onError,
     * because the check only passes while retryCount is 0.
     */
    private int retryCount = 0;

    private ImageTaskQueue$TaskStartEvent taskEvent;

    private ImageLoader.ImageCallback callback;

    public PicassoImageRequest(RequestCreator requestCreator) {
        this.requestCreator = requestCreator;
    }

    @Override
    public void start() {
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {

                if (Config.IMAGE_TASK_QUEUE_SEQUENTIAL.isEnabled()) {
                    taskEvent.state = ImageTaskQueue$TaskStartEvent.State.success;
                    BusUtils.getBus().post(taskEvent);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                CrashReporter.log("PicassoRequestCreator", "onError ");

                if (Config.IMAGE_TASK_QUEUE_SEQUENTIAL.isEnabled()) {
                    taskEvent.state = ImageTaskQueue$TaskStartEvent.State.error;
                    BusUtils.getBus().post(taskEvent);
                }

                // The retry goes through taskEvent.start(), which calls back into this start()
                // with the same RequestCreator and view. The caller's onError is skipped while a
                // retry is pending.
                if (Config.IMAGE_TASK_RETRY.isEnabled() && retryCount < 1) {
                    retryCount++;
                    taskEvent.start();
                } else if (callback != null) {
                    callback.onError();
                }

            }
        });
    }

    @Override
    public ImageLoader.ImageRequest tag(Object tag) {
        requestCreator.tag(tag);
        // Returns this so calls can chain, e.g. load(url).tag(tag).into(view, callback).
        return this;
    }

    @Override
    public void into(ImageView imageView, ImageLoader.ImageCallback callback) {
        this.imageView = imageView;
        this.callback = callback;

        taskEvent = new ImageTaskQueue$TaskStartEvent(this);
        if (Config.IMAGE_TASK_QUEUE_SEQUENTIAL.isEnabled()) {
            BusUtils.getBus().post(taskEvent);
        } else {
            taskEvent.start();
        }
    }

}
