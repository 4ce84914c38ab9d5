// Stand-in for Firebase ML Vision's FirebaseVisionImageLabel (firebase-ml-vision, not served).
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;
    private final String entityId;
    private final float confidence;

    FirebaseVisionImageLabel(String text, String entityId, float confidence) {
        this.text = text;
        this.entityId = entityId;
        this.confidence = confidence;
    }

    public String getText() { return text; }

    public String getEntityId() { return entityId; }

    public float getConfidence() { return confidence; }
}
