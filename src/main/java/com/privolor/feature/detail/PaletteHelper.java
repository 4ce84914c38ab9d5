package com.privolor.feature.detail;

import android.graphics.Bitmap;

import e.o.a.b;

import io.reactivex.v;
import io.reactivex.z;

import java.util.ArrayList;
import java.util.List;

public class PaletteHelper {
  /**
   * With a null bitmap, the result is built from one entry holding colorFromPhotoEditor and 100
   * instead of from pixels.
   */
  public static v<b> generatePalette(Bitmap bitmap, int colorFromPhotoEditor) {
    return v.a((z<b>) emitter -> {
      try {
        // check if we can deliver a result
        if (emitter.d()) {
          return;
        }

        // generate palette
        b result;
        if (bitmap == null) {
          List<b.d_2> swatches = new ArrayList<>();
          swatches.add(new b.d_2(colorFromPhotoEditor, 100));
          result = b.a(swatches);
        } else {
          result = b.a(bitmap).a();
        }

        emitter.onSuccess(result);
      } catch (Throwable throwable) {
        emitter.b(throwable);
      }
    });

  }
}
