/*
 * Bridges a Picasso image load into an RxJava Single. A successful load emits the bitmap and a
 * failed one emits an error. On success, failure or disposal the supplied callback is told the
 * target has finished, so its owner can cancel the Picasso request and release the target.
 */
package com.privolor.feature.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.SingleEmitter;

public class BitmapTarget implements Target {

  private SingleEmitter<Bitmap> emitter;
  private TargetCallback onFinished;

  public BitmapTarget(SingleEmitter<Bitmap> emitter, TargetCallback onFinished) {
    this.emitter = emitter;
    this.onFinished = onFinished;
    // Disposing the Single also reports this target as finished, so an abandoned subscription
    // still lets the owner cancel the pending Picasso request.
    this.emitter.setCancellable(() -> this.onFinished.onTargetFinished(BitmapTarget.this));
  }

  @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    // The Picasso exception is not passed on; subscribers only see this generic message.
    emitter.onError(new Throwable("Error loading preview image"));
    onFinished.onTargetFinished(BitmapTarget.this);
  }

  @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    emitter.onSuccess(bitmap);
    onFinished.onTargetFinished(this);
  }

  @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
    // do nothing
  }

  interface TargetCallback {
    void onTargetFinished(Target target);
  }
}
