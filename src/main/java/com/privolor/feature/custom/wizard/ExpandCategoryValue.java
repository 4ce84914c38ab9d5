/*
 * Holds the pair of optional category filters carried by an ExpandCategory view event as an
 * immutable value with value-based equality. Instances come only from the nested Builder that
 * WizardViewEvent.ExpandCategory.builder() returns. The private constructor stores whatever the
 * builder held, nulls included.
 */
package com.privolor.feature.custom.wizard;

import androidx.annotation.Nullable;

final class ExpandCategoryValue extends WizardViewEvent.ExpandCategory {

    private final ItemFilter imagesFilter;
    private final ItemFilter videosFilter;

    @Override
    ItemFilter imagesFilter() {
        return imagesFilter;
    }

    @Override
    ItemFilter videosFilter() {
        return videosFilter;
    }

    /**
     * Compares against any ExpandCategory, not just this class, reading the other side through its
     * accessors. Two null filters count as equal, so create(null, ALL) equals another create(null,
     * ALL).
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof WizardViewEvent.ExpandCategory) {
            WizardViewEvent.ExpandCategory that = (WizardViewEvent.ExpandCategory) o;
            return (this.imagesFilter == null ? that.imagesFilter() == null : this.imagesFilter.equals(that.imagesFilter()))
                    && (this.videosFilter == null ? that.videosFilter() == null : this.videosFilter.equals(that.videosFilter()));
        }
        return false;
    }

    /**
     * Starts at 1, then for each filter multiplies by 1000003 and XORs in that filter's hash,
     * using 0 for null. For two nulls the result is 1000003 * 1000003, which overflows int to
     * -721379959.
     */
    @Override
    public int hashCode() {
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (imagesFilter == null) ? 0 : this.imagesFilter.hashCode();
        h$ *= 1000003;
        h$ ^= (videosFilter == null) ? 0 : this.videosFilter.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "ExpandCategory{"
                + "imagesFilter=" + imagesFilter + ", "
                + "videosFilter=" + videosFilter
                + "}";
    }

    private ExpandCategoryValue(
            @Nullable ItemFilter imagesFilter,
            @Nullable ItemFilter videosFilter) {
        this.imagesFilter = imagesFilter;
        this.videosFilter = videosFilter;
    }

    /**
     * Both fields start null, so build never fails even when no setter was called.
     */
    static final class Builder extends WizardViewEvent.ExpandCategory.Builder {
        private ItemFilter imagesFilter;
        private ItemFilter videosFilter;

        @Override
        public WizardViewEvent.ExpandCategory.Builder setImagesFilter(@Nullable ItemFilter imagesFilter) {
            this.imagesFilter = imagesFilter;
            return this;
        }

        @Override
        public WizardViewEvent.ExpandCategory.Builder setVideosFilter(@Nullable ItemFilter videosFilter) {
            this.videosFilter = videosFilter;
            return this;
        }

        @Override
        public WizardViewEvent.ExpandCategory build() {
            return new ExpandCategoryValue(
                    this.imagesFilter,
                    this.videosFilter);
        }
    }
}
