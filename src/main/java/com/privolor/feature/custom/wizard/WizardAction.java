/*
 * Defines the effects the wizard view model acts on. LoadAction asks for images and videos to be
 * read, each with its own optional filter. RetryAction carries no data and is answered with a
 * no-op result that leaves the state as it was.
 */
package com.privolor.feature.custom.wizard;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.privolor.state.Effect;

interface WizardAction extends Effect {

    @AutoValue
    public static abstract class LoadAction implements WizardAction {

        @Nullable
        abstract ItemFilter imagesFilter();

        @Nullable
        abstract ItemFilter videosFilter();

        /**
         * Either filter may be null; the reducer then keeps the filter already in the state for
         * that category.
         */
        public static LoadAction create(ItemFilter imagesFilter, ItemFilter videosFilter) {
            Builder builder = builder();
            builder.setImagesFilter(imagesFilter);
            builder.setVideosFilter(videosFilter);
            return builder.build();
        }

        public static Builder builder() {
            return new AutoValue_WizardAction_LoadAction.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Builder setImagesFilter(ItemFilter imagesFilter);
            public abstract Builder setVideosFilter(ItemFilter videosFilter);
            public abstract LoadAction build();
        }
    }

    public static abstract class RetryAction implements WizardAction {

    }
}
