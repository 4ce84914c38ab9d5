// Stand-in for Firebase ML Vision's FirebaseVisionImage (firebase-ml-vision, not served): the
// stand-in labeler never reads the image, so it keeps nothing.
package com.google.firebase.ml.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class FirebaseVisionImage {
    private FirebaseVisionImage() {}

    /**
     * Never reads the file, so never throws IOException.
     */
    public static FirebaseVisionImage fromFilePath(Context context, Uri imageUri) throws IOException {
        return new FirebaseVisionImage();
    }
}
