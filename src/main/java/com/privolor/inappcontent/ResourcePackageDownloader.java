package com.privolor.inappcontent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.privolor.utils.Preconditions;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ResourcePackageDownloader extends IntentService implements IPackageDownloadHelper {
    public ResourcePackageDownloader() {
        super("ResourcePackageDownloader");
    }

    public ResourcePackageDownloader(String name) {
        super(name);
    }

    /**
     * Uses "res/" as the default folder.
     */
    public static void doStartDownload(Context context, String packageName) {
        doStartDownload(context, "res/", packageName);
    }

    /**
     * Runs on the IntentService worker thread. Both the package name and folder extras are checked
     * for presence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = intent.getStringExtra(KEY_PACKAGE_NAME);
        String folderName=intent.getStringExtra(KEY_DIRECTORY_PATH);

        Preconditions.check(packageName!=null, "package name missing");
        Preconditions.check(folderName!=null, "folder missing");
    }


    /**
     * Starts this service with the given package name and folder. If
     * the service is already performing a task this action will be queued.
     *
     *
     * @see IntentService
     */
    public static void doStartDownload(Context context, String folder, String packageName) {
        // The folder and package travel under the shared keys that onHandleIntent reads. Requests
        // queue while the service is busy.
        Intent intent = new Intent(context, ResourcePackageDownloader.class);
        intent.putExtra(KEY_PACKAGE_NAME, packageName);
        intent.putExtra(KEY_DIRECTORY_PATH, folder);

        context.startService(intent);
    }


}
