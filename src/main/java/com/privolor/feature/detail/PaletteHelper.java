/*
 * Wraps palette extraction in a Single. Given a bitmap, it generates a Palette from the image.
 * Without one, it builds a palette from a single swatch of the given color. Any throwable becomes
 * an error on the Single.
 */
package com.privolor.feature.detail;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public class PaletteHelper {
  public static Single<Palette> generatePalette(Bitmap bitmap, int colorFromPhotoEditor) {
    return Single.create((SingleOnSubscribe<Palette>) emitter -> {
      try {
        // check if we can deliver a result
        if (emitter.isDisposed()) {
          return;
        }

        // generate palette
        Palette result;
        // A null bitmap falls back to a one-swatch palette of colorFromPhotoEditor with population
        // 100, so subscribers still receive a Palette.
        if (bitmap == null) {
          List<Palette.Swatch> swatches = new ArrayList<>();
          swatches.add(new Palette.Swatch(colorFromPhotoEditor, 100));
          result = Palette.from(swatches);
        } else {
          // generate() works synchronously on whichever thread the Single is subscribed on.
          result = Palette.from(bitmap).generate();
        }

        emitter.onSuccess(result);
      } catch (Throwable throwable) {
        emitter.onError(throwable);
      }
    });

  }
}
