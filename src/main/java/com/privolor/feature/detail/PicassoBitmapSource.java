/*
 * Serves as the subscribe logic of a Single<Bitmap> that loads url with Picasso. Each subscription
 * creates a BitmapTarget, keeps it in a list and starts the load. When that target succeeds, fails
 * or is disposed, its callback cancels the Picasso request and drops the target from the list.
 */
package com.privolor.feature.detail;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class PicassoBitmapSource implements SingleOnSubscribe<Bitmap> {

  private Picasso picasso;
  /**
   * Picasso holds targets only weakly, so this list keeps each pending target reachable until it
   * finishes; without it a load could be collected before delivering.
   */
  private List<Target> targets = new ArrayList<>();
  private String url;

  public PicassoBitmapSource(Picasso picasso, String url) {
    this.picasso = picasso;
    this.url = url;
  }

  @Override public void subscribe(SingleEmitter<Bitmap> emitter) {

    BitmapTarget.TargetCallback cancelTargetCallback = new BitmapTarget.TargetCallback() {
      @Override public void onTargetFinished(Target target) {
        cancelTarget(target);
      }
    };

    // create the target
    Target target = new BitmapTarget(emitter, cancelTargetCallback);

    // retain target in order to manually cancel
    targets.add(target);
    picasso.load(url).into(target);
  }

  /**
   * Runs once the target has emitted or been disposed; cancelling releases Picasso's request for
   * it and removal lets the target be collected.
   */
  private void cancelTarget(Target target) {
    picasso.cancelRequest(target);
    targets.remove(target);
  }
}
