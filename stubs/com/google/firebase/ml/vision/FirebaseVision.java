// Stand-in for Firebase ML Vision's FirebaseVision (firebase-ml-vision, not served).
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;
import com.google.firebase.ml.vision.label.FirebaseVisionOnDeviceImageLabelerOptions;

public class FirebaseVision {
    private static final FirebaseVision instance = new FirebaseVision();

    public static FirebaseVision getInstance() { return instance; }

    /**
     * Ignores the options, unlike Firebase's labeler.
     */
    public FirebaseVisionImageLabeler getOnDeviceImageLabeler(FirebaseVisionOnDeviceImageLabelerOptions options) {
        return new FirebaseVisionImageLabeler();
    }
}
