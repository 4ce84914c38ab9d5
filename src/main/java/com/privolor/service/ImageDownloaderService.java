/*
 * Saves remote theme images as local files on one shared background thread. Each call queues one
 * task that walks its filenames in order. The task skips empty names and, unless overwrite is set,
 * names already stored, then loads each bitmap through ImageHelper and saves it. Tasks from
 * different calls never overlap, because the executor has a single thread.
 */
package com.privolor.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.privolor.logging.CrashReporter;
import com.privolor.utils.ImageHelper;
import com.privolor.utils.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads theme cover images from the server image directory into files/images/ on a background
 * thread, one at a time, so screens and notifications can show them offline.
 */
public class ImageDownloaderService {

    /**
     * With a single thread, the queued tasks run one after another in call order. The executor is
     * never shut down here.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @param overwrite download again even when the file is already stored
     */
    public static void download(Context context, String filename, boolean overwrite) {
        downloadImages(context, overwrite, filename);
    }

    public static void downloadImages(Context context, final boolean overwrite, final String... filenames) {
        // The task holds the application context, so a queued download keeps no activity alive.
        final Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            for (String filename : filenames) {
                if (StringUtils.isEmpty(filename)) continue;
                if (!overwrite && ImageHelper.imageExists(appContext, filename)) continue;
                // A RuntimeException on one file is reported and the loop goes on with the next
                // name. A null bitmap is skipped without saving or reporting anything.
                try {
                    Bitmap bitmap = ImageHelper.loadBitmap(appContext, filename);
                    if (bitmap != null) {
                        ImageHelper.saveImage(appContext, bitmap, filename);
                    }
                } catch (RuntimeException e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }
}
