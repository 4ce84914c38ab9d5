/*
 * Defines the events the wizard list emits: SelectItem for a tapped row or create option, and
 * ExpandCategory for a title's expand or collapse button. Each is backed by a value class with
 * value-based equality.
 */
package com.privolor.feature.custom.wizard;

public interface WizardViewEvent {

    public abstract static class SelectItem implements WizardViewEvent {

        /**
         * Throws NullPointerException for a null item.
         */
        public static SelectItem create(ListItem item) {
            return new SelectItemValue(item);
        }

        abstract ListItem item();
    }

    public abstract static class ExpandCategory implements WizardViewEvent {

        // Nullable via builder
        abstract ItemFilter imagesFilter();

        // Nullable via builder
        abstract ItemFilter videosFilter();

        /**
         * A tap sets exactly one filter and leaves the other null; for example, expanding images
         * gives (ALL, null).
         */
        public static ExpandCategory create(ItemFilter imagesFilter, ItemFilter videosFilter) {
            ExpandCategory.Builder builder = builder();
            builder.setImagesFilter(imagesFilter);
            builder.setVideosFilter(videosFilter);
            return builder.build();
        }

        public static ExpandCategory.Builder builder() {
            return new ExpandCategoryValue.Builder();
        }

        public abstract static class Builder {
            public abstract ExpandCategory.Builder setImagesFilter(ItemFilter imagesFilter);
            public abstract ExpandCategory.Builder setVideosFilter(ItemFilter videosFilter);
            public abstract ExpandCategory build();
        }
    }
}
