package com.privolor.feature.custom.wizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wizard's reducer: a preview of 8 items per kind, ALL on expanding, filters kept per kind. */
@RunWith(RobolectricTestRunner.class)
public class WizardReducerTest {

    /** The system's media store with 11 external images and 3 external videos. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            int count = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? 11
                    : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? 3 : 0;
            for (int i = 0; i < count; i++) cursor.addRow(new Object[]{"/sdcard/DCIM/" + i});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static WizardState last(List<WizardState> states, int count) throws Exception {
        for (int i = 0; i < 100 && states.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return states.get(states.size() - 1);
    }

    @Test
    public void previewShowsEightUntilExpandedAndKeepsTheOtherKindsFilter() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        WizardViewModel viewModel = new WizardViewModel((Application) RuntimeEnvironment.getApplication());
        PublishSubject<WizardIntent> intents = PublishSubject.create();
        viewModel.processIntents(intents);
        List<WizardState> states = new ArrayList<>();
        viewModel.getStates().subscribe(states::add);

        intents.onNext(WizardIntent.LoadIntent.createCollapsed());
        WizardState state = last(states, 3);
        assertEquals(8, state.images().size());
        assertEquals(3, state.videos().size());

        // Expanding the images: all 11; the videos' filter, not named, stays collapsed.
        intents.onNext(WizardIntent.LoadIntent.create(ItemFilter.ALL, null));
        state = last(states, 4);
        assertEquals(11, state.images().size());
        assertEquals(ItemFilter.ALL, state.imagesFilter());
        assertEquals(ItemFilter.COLLAPSED, state.videosFilter());

        // Collapsing again: back to 8, so the stream lived through the videos' unnamed filter.
        intents.onNext(WizardIntent.LoadIntent.create(ItemFilter.COLLAPSED, null));
        state = last(states, 5);
        assertEquals(8, state.images().size());
        assertEquals(3, state.videos().size());
    }
}
