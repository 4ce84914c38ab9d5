/*
 * Runs ML Kit on-device image labelling over a list of LabeledImage items, writing each image's
 * label texts into its item. currentIndex and pendingItems are shared between analyseNext and the
 * detector callbacks, and each callback advances to the next image when it finishes. Reaching the
 * end reports onBatchFinished to whichever listener getInstance last set. A new analyseBatch call
 * replaces both the list and the index.
 */
package com.privolor.feature.custom.autocreated;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;
import com.google.firebase.ml.vision.label.FirebaseVisionOnDeviceImageLabelerOptions;
import com.privolor.logging.CrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels a batch one image at a time. The next image starts only after the detector's success or
 * failure callback, or immediately for a missing or unreadable file.
 */
public class ImageLabeler {

    public interface ImageLabelListener {
        void onItemAnalyzed(LabeledImage item);
        void onBatchFinished();
    }

    private static ImageLabeler instance;
    private Context context;
    private List<LabeledImage> pendingItems = new ArrayList<>();
    private int currentIndex = 0;
    private ImageLabelListener listener;
    /**
     * Built once in the constructor with a 0.75 confidence threshold, so labels the model scores
     * lower are not returned.
     */
    private FirebaseVisionImageLabeler detector;
    private long batchStartMillis = 0;

    private ImageLabeler(Context context, ImageLabelListener listener) {
        this.context = context;
        this.listener = listener;
        if (detector == null) {
            FirebaseVisionOnDeviceImageLabelerOptions.Builder detectorOptions = new FirebaseVisionOnDeviceImageLabelerOptions.Builder();
            detectorOptions.setConfidenceThreshold(0.75f);
            FirebaseVisionOnDeviceImageLabelerOptions options =
                    detectorOptions.build();
            detector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceImageLabeler(options);
        }
    }

    /**
     * Singleton: the first caller's context is kept, and each call's listener gets the results.
     */
    public synchronized static ImageLabeler getInstance(Context context, ImageLabelListener listener) {
        if (instance == null) {
            instance = new ImageLabeler(context, listener);
        }
        instance.listener = listener;
        return instance;
    }

    /**
     * Keeps the caller's list itself and labels its items in place. An empty list reports
     * onBatchFinished during this call.
     */
    public void analyseBatch(ArrayList<LabeledImage> items) {
        pendingItems = items;
        // analyseNext() advances the index before reading, so start just before the first item
        currentIndex = -1;
        batchStartMillis = System.currentTimeMillis();
        analyseNext();
    }

    /**
     * With two items, the first two calls analyse index 0 and then index 1; the third call finds 2
     * is not below the size and reports the end of the batch.
     */
    private void analyseNext() {
        currentIndex++;
        if (currentIndex < pendingItems.size()) {
            LabeledImage item = pendingItems.get(currentIndex);
            analyseImage(System.currentTimeMillis(), item.getPath(), currentIndex);
        } else {
            if (listener != null) listener.onBatchFinished();
        }
    }

    private void analyseImage(final long startMillis, final String path, final int index) {
        com.google.firebase.ml.vision.common.FirebaseVisionImage image = null;
        try {
            File f = new File(path);
            // A missing file skips straight to the next image; image stays null, so no detection
            // starts.
            if (f.exists()) {
                Uri uri = Uri.fromFile(f);
                image = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromFilePath(context, uri);
            } else {
                analyseNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try
            {
                CrashReporter.logException(e);
            }
            catch (Exception ignored){}
            analyseNext();
        }
        if (image != null && detector != null) {
            // The success and failure listeners each call analyseNext once, which keeps one image
            // in flight at a time. Without an executor argument, these Task listeners run on the
            // main thread.
            detector.processImage(image)
                    .addOnSuccessListener(labels -> {
                        // index was captured when the request started, so the result goes to that
                        // item.
                        LabeledImage item = pendingItems.get(index);
                        item.setLabels(new ArrayList<>());
                        for (FirebaseVisionImageLabel label : labels) {
                            String text = label.getText();
                            item.getLabels().add(text);
                        }

                        // Images with no label above the threshold are not reported, but the batch
                        // still advances.
                        if (item.getLabels().size() > 0) listener.onItemAnalyzed(item);
                        analyseNext();
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        analyseNext();
                    });
        }
    }
}
