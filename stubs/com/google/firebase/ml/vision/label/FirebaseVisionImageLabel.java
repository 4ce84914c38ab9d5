// Stand-in for Firebase ML Vision's FirebaseVisionImageLabel (firebase-ml-vision, not served).
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;

    FirebaseVisionImageLabel(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
