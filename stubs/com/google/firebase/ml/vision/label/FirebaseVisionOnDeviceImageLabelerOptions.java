// Stand-in for Firebase ML Vision's FirebaseVisionOnDeviceImageLabelerOptions (firebase-ml-vision, not served).
package com.google.firebase.ml.vision.label;

public class FirebaseVisionOnDeviceImageLabelerOptions {
    private FirebaseVisionOnDeviceImageLabelerOptions() {}

    /** The stand-in labeler finds no labels, so the threshold has no effect. */
    public static class Builder {
        public Builder setConfidenceThreshold(float confidenceThreshold) { return this; }

        public FirebaseVisionOnDeviceImageLabelerOptions build() { return new FirebaseVisionOnDeviceImageLabelerOptions(); }
    }
}
