/*
 * Shared string constants for package downloads: intent extra keys, a local archive folder and
 * suffix, command values and status values. The download helper and the downloader service both
 * implement this interface, so they use these keys unqualified and agree on their spelling.
 */
package com.privolor.inappcontent;

public interface IPackageDownloadHelper {
    String KEY_ACTIONABLE_PAYLOAD = "actionable_payload";
    String KEY_PACKAGE_NAME = "package_name";
    String KEY_PACKAGE_PROGRESS = "package_progress";
    String KEY_PACKAGE_STATUS = "package_status";
    String KEY_PACKAGE_COMMAND = "command";
    String KEY_DIRECTORY_PATH = "directory";
    String KEY_PACKAGE_BASE_URL = "package_base_url";
    String KEY_IS_COMMUNITY = "is_community";
    String KEY_IS_IMAGE = "is_image";

    String KEY_PACKAGE_UNZIP_PATH = "unzip_path";

    String KEY_STATUS_DUPLICATE = "package_duplicate";

    /**
     * The folder ends in a slash and the suffix includes its dot, so a path can be built by plain
     * concatenation such as FOLDER_LOCAL + name + PACKAGE_SUFFIX.
     */
    String FOLDER_LOCAL = "downloadedArchives/";
    String PACKAGE_SUFFIX = ".zip";

    String KEY_IS_FULL_URL = "key_is_full_url";

    /**
     * The commands and statuses are plain strings, so senders and receivers must compare them with
     * equals.
     */
    class PackageCommand {
        public final static String COMMAND_START = "start";
        public final static String COMMAND_CANCEL = "cancel";
        public final static String COMMAND_PENDING_WIFI = "pending_wifi";
        public static final String COMMAND_CHECK_PENDING = "check_pending";
    }

    class PackageStatus {
        public static final String STARTED = "download_started";
        public static final String ERROR = "download_error";
        public static final String SUCCESS_DL = "download_success";
        public static final String SUCCESS_ZIP = "zip_success";
        public static final String PROGRESS = "download_progress";
        public static final String PENDING = "download_pending";
        public static final String NO_DOWNLOAD = "no_download";

    }
}
