/*
 * Downloads one URL to a file synchronously with OkHttp and returns whether the file was fully
 * written. downloadRunnable.isRunning() is polled before the request, after the response, on each
 * 1024-byte chunk and around closing the streams, and the download stops with false as soon as it
 * reports false. I/O errors, an unsuccessful HTTP status and an unknown content length also return
 * false. Progress goes out as whole percentages. The start callback fires once, on the first
 * change, and onDownloadFinished receives the byte total.
 */
package com.privolor.inappcontent;

import com.privolor.navigation.ActionCallback;
import com.privolor.utils.FinishCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PackageDownloadHelper implements IPackageDownloadHelper {
    private final static String TAG = "PackageDownloadHelper";

    public PackageDownloadHelper() {
    }

    /**
     * Kept as a field, so concurrent downloads on one instance would overwrite each other's
     * response.
     */
    private Response response;

    /**
     * Same as the full overload without a byte-total callback.
     */
    public boolean downloadOkHttp(DownloadPackageService.DownloadRunnable downloadRunnable,
                                  final String downloadURL,
                                  final File downloadOut,
                                  ActionCallback callback,
                                  FinishCallback<Integer> updateProgressCallback) {
        return downloadOkHttp(downloadRunnable, downloadURL, downloadOut, callback, updateProgressCallback, null);
    }

    public boolean downloadOkHttp(DownloadPackageService.DownloadRunnable downloadRunnable,
                                  final String downloadURL,
                                  final File downloadOut,
                                  ActionCallback callback,
                                  FinishCallback<Integer> updateProgressCallback,
                                  FinishCallback<Long> onDownloadFinished) {
        // Checks before any network work, so a runnable that is already stopped opens no
        // connection.
        if (!downloadRunnable.isRunning()) return false;
        InputStream inputStream = null;
        OkHttpClient client = new OkHttpClient();
        // execute blocks until headers arrive, so this must run off the Android main thread.
        Request request = new Request.Builder().url(downloadURL).build();
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!downloadRunnable.isRunning()) return false;
        // An error answer (404 for a package the server doesn't have) is not the package.
        if (!response.isSuccessful()) return false;

        inputStream = response.body().byteStream();
        long contentLength = response.body().contentLength();
        // An unknown length (-1, as with chunked responses) gives up, since percentages need a
        // total.
        if (contentLength < 0) return false;

        BufferedInputStream input;
        input = new BufferedInputStream(inputStream);
        OutputStream output = null;
        try {
            output = new FileOutputStream(downloadOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        byte data[] = new byte[1024];

        long total = 0;  // number of bytes read from the stream until now

        int progress = 0;
        int count;
        boolean calledCallback = false;
        try {
            while ((count = input.read(data)) != -1) {  // read until finished
                if (!downloadRunnable.isRunning()) return false;

                total += count;
                output.write(data, 0, count);

                // Computed in float. For example, with contentLength 2048, reading 1024 bytes
                // gives 50.
                int total_progress = (int) (total * 100.0F / contentLength);
                // Reports only when the whole percentage changes, so a 10 MB file triggers about
                // 100 callbacks, not one per chunk.
                if (progress != total_progress) {
                    if (!calledCallback) {
                        callback.callback();  // Download has really started
                        calledCallback = true;
                    }
                    updateProgressCallback.finish(progress);

                    progress = total_progress;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!downloadRunnable.isRunning()) return false;

        try {
            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if (!downloadRunnable.isRunning()) return false;

        // total equals the number of bytes written to downloadOut.
        if (onDownloadFinished != null) onDownloadFinished.finish(total);
        return true;
    }
}
