/*
 * Holds the upload reply's success flag and message, read-only for callers.
 */
package com.privolor.network;

public class UploadResult {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
