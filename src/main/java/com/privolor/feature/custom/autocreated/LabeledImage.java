/*
 * Holds an image path and the label texts found for it, which the labeler fills and the service
 * filters.
 */
package com.privolor.feature.custom.autocreated;

import java.util.ArrayList;
import java.util.List;

public class LabeledImage {
    private String path;
    private List<String> labels;

    /**
     * Keeps only path; index and label are ignored, and labels starts empty.
     */
    public LabeledImage(int index, String path, String label) {
        this.path = path;
        this.labels = new ArrayList<>();
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the stored list itself, so adding to it changes this item's labels.
     */
    public List<String> getLabels() {
        return labels;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }
}
