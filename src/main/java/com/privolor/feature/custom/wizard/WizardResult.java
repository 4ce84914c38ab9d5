/*
 * Carries the outcome of each load step back to the wizard reducer. Images and videos each have
 * their own result type with the same shape: a status, plus either the found paths with the filter
 * they were loaded under, or the error on failure. NoOpResult has no fields and makes the reducer
 * return the state unchanged.
 */
package com.privolor.feature.custom.wizard;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.privolor.utils.LceStatus;

import java.util.List;

public interface WizardResult {

    @AutoValue
    public static abstract class VideosResult implements WizardResult {

        /**
         * Required, so build throws if no status was set. The reducer switches on it and throws
         * for any value other than SUCCESS or FAILURE.
         */
        abstract LceStatus status();
        @Nullable
        abstract List<String> items();
        @Nullable
        abstract ItemFilter filter();
        @Nullable
        abstract Throwable error();

        /**
         * Success result. items must be non-null because the reducer passes them to
         * applyPreviewLimit, while a null filter tells the reducer to keep the state's filter.
         */
        static VideosResult create(List<String> items, ItemFilter filter) {
            VideosResult.Builder builder = builder();
            builder.setStatus(LceStatus.SUCCESS);
            builder.setItems(items);
            builder.setFilter(filter);
            return builder.build();
        }

        public static VideosResult.Builder builder() {
            return new AutoValue_WizardResult_VideosResult.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Builder setStatus(LceStatus status);
            public abstract Builder setItems(List<String> items);
            public abstract Builder setFilter(ItemFilter filter);
            public abstract Builder setError(Throwable error);
            public abstract VideosResult build();
        }

        /**
         * Failure result with only status and error set. Items and filter stay null, and the
         * reducer reads neither on FAILURE, so the previous list survives with the error attached.
         */
        static VideosResult createError(Throwable error) {
            VideosResult.Builder builder = builder();
            builder.setStatus(LceStatus.FAILURE);
            builder.setError(error);
            return builder.build();
        }
    }

    @AutoValue
    public static abstract class ImagesResult implements WizardResult {

        abstract LceStatus status();
        @Nullable
        abstract List<String> items();
        @Nullable
        abstract ItemFilter filter();
        @Nullable
        abstract Throwable error();

        /**
         * Same pair of factories as VideosResult, read by the images branch of the reducer.
         */
        static ImagesResult create(List<String> items, ItemFilter filter) {
            ImagesResult.Builder builder = builder();
            builder.setStatus(LceStatus.SUCCESS);
            builder.setItems(items);
            builder.setFilter(filter);
            return builder.build();
        }

        public static ImagesResult.Builder builder() {
            return new AutoValue_WizardResult_ImagesResult.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            public abstract Builder setStatus(LceStatus status);
            public abstract Builder setItems(List<String> items);
            public abstract Builder setFilter(ItemFilter filter);
            public abstract Builder setError(Throwable error);
            public abstract ImagesResult build();
        }

        static ImagesResult createError(Throwable error) {
            ImagesResult.Builder builder = builder();
            builder.setStatus(LceStatus.FAILURE);
            builder.setError(error);
            return builder.build();
        }
    }

    @AutoValue
    public static abstract class NoOpResult implements WizardResult {
        public static NoOpResult create() {
            return new AutoValue_WizardResult_NoOpResult();
        }
    }
}
