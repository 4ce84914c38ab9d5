/*
 * Builds each image request from the global Picasso instance by wrapping its RequestCreator in a
 * PicassoImageRequest. The most recent request is also kept in a field.
 */
package com.privolor.task;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class PicassoImageLoader extends ImageLoader {

    private PicassoImageRequest request;

    public PicassoImageLoader(Context context) {
        super(context);
    }

    @Override
    public ImageRequest load(String url) {

        request = new PicassoImageRequest(Picasso.get().load(url));

        return request;
    }
}
