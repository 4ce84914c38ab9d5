// Stand-in for Firebase ML Vision's on-device FirebaseVisionImageLabeler (firebase-ml-vision, not
// served): no model, so every image completes with no labels.
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionImageLabeler {
    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        // Result comes at once; Firebase runs the model asynchronously.
        return Tasks.forResult((List<FirebaseVisionImageLabel>) new ArrayList<FirebaseVisionImageLabel>());
    }
}
