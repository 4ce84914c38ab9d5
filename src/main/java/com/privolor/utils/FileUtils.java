/*
 * Wraps whole-file text I/O so callers never handle IOException: readFile returns null on any
 * failure, and writeFile returns quietly after logging.
 */
package com.privolor.utils;

import com.privolor.logging.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes in UTF-8. Failures are logged, not thrown.
 */
public class FileUtils {

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        // The buffer is sized from the length at call time; if the file shrinks meanwhile, the
        // loop stops at end of stream and only the bytes read are decoded.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                // read may return fewer bytes than asked for, so the loop continues from the
                // offset until the buffer is full or -1 marks the end.
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            CrashReporter.logException(e);
            return null;
        }
    }

    /**
     * Replaces the file's content.
     */
    public static void writeFile(String path, String content) {
        // FileOutputStream truncates an existing file before anything is written.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CrashReporter.logException(e);
        }
    }
}
