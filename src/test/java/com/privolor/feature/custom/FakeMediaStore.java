package com.privolor.feature.custom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The system's media store, holding the given external images and videos (their file paths). */
public class FakeMediaStore extends ContentProvider {
    /**
     * The path lists are static, so they hold for every instance and last until the next install
     * call.
     */
    private static String[] images = new String[0];
    private static String[] videos = new String[0];

    /** Installs it under the media store's authority. */
    public static void install(String[] imagePaths, String[] videoPaths) {
        images = imagePaths;
        videos = videoPaths;
        // Robolectric creates the provider and registers it for this authority, so queries through
        // the content resolver come here.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The cursor always has just the DATA column, whatever projection is asked for; selection,
        // arguments and sort order are ignored.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        // URIs are matched by exact equality; any other URI, the internal volumes included, gets
        // an empty cursor.
        String[] paths = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? images
                : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? videos : new String[0];
        for (String path : paths) cursor.addRow(new Object[]{path});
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
