/*
 * Holds one shared image loader, created on the first getInstance call. It hands out ImageRequest
 * objects that load a URL into an ImageView and report the result through ImageCallback. Each
 * getInstance call replaces the stored weak context reference with the caller's, so the newest
 * context is the one kept.
 */
package com.privolor.task;

import android.content.Context;
import android.widget.ImageView;

import com.privolor.feature.Config;

import java.lang.ref.WeakReference;

public class ImageLoader {

    private static ImageLoader instance;

    /**
     * The weak reference lets the passed context be collected while the shared loader lives on.
     */
    private WeakReference<Context> contextRef;

    protected ImageLoader(Context context) {

    }

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = Config.IMAGE_TASK_PICASSO.isEnabled() ? new PicassoImageLoader(context) : new PicassoImageLoader(context);
        }
        instance.contextRef = new WeakReference<>(context);
        return instance;
    }

    // Concrete loaders override this.
    public ImageRequest load(String url) {
        throw null;
    }

    public interface ImageRequest {
        public void start();

        public ImageRequest tag(Object tag);

        public void into(ImageView imageView, ImageCallback callback);
    }


    public interface ImageCallback {
        void onSuccess();

        void onError();
    }
}
