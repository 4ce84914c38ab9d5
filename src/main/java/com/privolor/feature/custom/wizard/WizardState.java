/*
 * Holds the wizard screen's data: a title, a path list and a filter for each of images and videos,
 * plus the last load error. The view model seeds its scan with empty() and derives each next state
 * through toBuilder. toListItems flattens a state into ListItem rows of the kinds
 * WizardListAdapter binds.
 */
package com.privolor.feature.custom.wizard;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.privolor.state.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@AutoValue
abstract class WizardState implements State {

    @Nullable
    public abstract String imagesTitle();
    @Nullable
    public abstract List<String> images();
    @Nullable
    public abstract ItemFilter imagesFilter();
    @Nullable
    public abstract String videosTitle();
    @Nullable
    public abstract List<String> videos();
    @Nullable
    public abstract ItemFilter videosFilter();
    @Nullable
    abstract Throwable error();

    public static Builder builder() {
        return new AutoValue_WizardState.Builder();
    }

    /**
     * Seed state: empty lists, both categories collapsed and no error; toListItems turns it into
     * no rows.
     */
    static WizardState empty() {
        Builder builder = builder();

        builder.setImagesTitle("");
        builder.setImages(Collections.emptyList());
        builder.setVideosTitle("");
        builder.setVideos(Collections.emptyList());
        builder.setImagesFilter(ItemFilter.COLLAPSED);
        builder.setVideosFilter(ItemFilter.COLLAPSED);
        builder.setError(null);

        return builder.build();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setImagesTitle(String title);
        public abstract Builder setImages(List<String> images);
        public abstract Builder setImagesFilter(ItemFilter imagesFilter);
        public abstract Builder setVideosTitle(String title);
        public abstract Builder setVideos(List<String> videos);
        public abstract Builder setVideosFilter(ItemFilter videosFilter);
        public abstract Builder setError(Throwable error);
        public abstract WizardState build();
    }

    public List<ListItem> toListItems() {
        if (images() == null && videos() == null) {
            return Collections.emptyList();
        }

        // With nothing to show, no rows are produced at all, not even the separator and selection
        // rows.
        if (images().isEmpty() && videos().isEmpty()) {
            return Collections.emptyList();
        }

        // Row order is fixed: auto-created separator, create options, images title, images, videos
        // title, videos. For example, 3 images and no videos give 7 rows. The adapter refreshes
        // position 0 expecting the separator there.
        List<ListItem> result = new ArrayList<>();
        result.add(new ListItem.SeparatorItem());
        result.add(new ListItem.WizardSelectionItem());

        ListItem.CollapsibleItem imagesTitle = new ListItem.CollapsibleItem();
        imagesTitle.label = imagesTitle();
        // count marks the category, 0 for images and 1 for videos; the adapter's title buttons use
        // it to decide which filter the event sets.
        imagesTitle.count = 0;
        imagesTitle.filter = imagesFilter();
        result.add(imagesTitle);

        for (String path : images()) {
            ListItem.ImageItem image = new ListItem.ImageItem();
            image.path = path;
            result.add(image);
        }

        ListItem.CollapsibleItem videosTitle = new ListItem.CollapsibleItem();
        videosTitle.label = videosTitle();
        videosTitle.count = 1;
        videosTitle.filter = videosFilter();
        result.add(videosTitle);

        for (String path : videos()) {
            ListItem.VideoItem video = new ListItem.VideoItem();
            video.path = path;
            result.add(video);
        }

        return result;
    }
}
