/*
 * Describes the inputs the wizard view model accepts; LoadIntent, the only one, is turned
 * one-for-one into a LoadAction carrying the same two filters.
 */
package com.privolor.feature.custom.wizard;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.privolor.state.Input;

interface WizardIntent extends Input {

    @AutoValue
    public static abstract class LoadIntent implements WizardIntent {

        @Nullable
        abstract ItemFilter imagesFilter();
        @Nullable
        abstract ItemFilter videosFilter();

        /**
         * A null filter means the matching category keeps its current filter when the results are
         * reduced.
         */
        public static LoadIntent create(ItemFilter imagesFilter, ItemFilter videosFilter) {
            Builder builder = builder();
            builder.setImagesFilter(imagesFilter);
            builder.setVideosFilter(videosFilter);
            return builder.build();
        }

        public static Builder builder() {
            return new AutoValue_WizardIntent_LoadIntent.Builder();
        }

        /**
         * Both categories are collapsed, so each loaded list is cut to its first eight paths; for
         * example, 20 images become 8.
         */
        public static LoadIntent createCollapsed() {
            Builder builder = builder();
            builder.setImagesFilter(ItemFilter.COLLAPSED);
            builder.setVideosFilter(ItemFilter.COLLAPSED);
            return builder.build();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Builder setImagesFilter(ItemFilter imagesFilter);
            public abstract Builder setVideosFilter(ItemFilter videosFilter);
            public abstract LoadIntent build();
        }
    }
}
