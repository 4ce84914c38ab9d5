/*
 * Runs package downloads as an Android foreground service. Start intents built by the static
 * doStart helpers reach onStartCommand, which records each request in the persisted DownloadQueue
 * and submits a DownloadRunnable to a thread pool. The runnable fetches an archive or an image
 * over HTTP, unpacks archives into the requested folder, and reports each stage by posting
 * messages to ThreadStatusHandler on the main looper. That handler updates the queue, logs
 * analytics events and broadcasts status intents through DownloadStateHandler, whose instances let
 * other components listen for one package or for all of them. A counter of submitted tasks,
 * lowered by each TASK_FINISH message, decides when the service stops itself, and requests still
 * marked downloading are resubmitted whenever the service is created.
 */
package com.privolor.inappcontent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privolor.config.AppConfig.EventLogger;
import com.privolor.app.AppState;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.data.ActionableStringPayload;
import com.privolor.data.DownloadQueue;
import com.privolor.data.DownloadQueue.DownloadRequest;
import com.privolor.feature.Config;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.ActionCallback;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android calls onCreate before the first onStartCommand, so the executor, the handler and the
 * request receiver exist before any command is handled.
 */
public class DownloadPackageService extends Service implements IPackageDownloadHelper {
    private static final String TAG = "DownloadPackageService";
    /**
     * Idle time after which a pool thread ends; allowCoreThreadTimeOut in onCreate makes it apply
     * to the single core thread too, so an idle service keeps no worker.
     */
    private static final int WORKER_THREAD_TIMEOUT_SECONDS = 60;
    public static final int MAX_CONCURRENT_DOWNLOADS = 3;
    /**
     * Action of status queries: DownloadStateHandler.publishRequest sends it, and the service's
     * receiver answers by replaying the package's last in-flight status.
     */
    public static final String BROADCAST_ACTION_REQUEST = "DOWNLOAD.PACKAGE.SERVICE.REQUEST_STATUS.ACTION";
    /**
     * Action of every status broadcast; its extras carry package_name, package_status,
     * package_duplicate and, for progress, package_progress.
     */
    public static final String BROADCAST_ACTION_RESPONSE = "DOWNLOAD.PACKAGE.SERVICE.RESPONSE_STATUS.ACTION";

    private ThreadPoolExecutor mExecutor;
    /**
     * Created in onCreate on the main thread, so its messages are handled there; its monitor also
     * serializes each read-modify-write of the DownloadQueue across the worker and main threads.
     */
    public ThreadStatusHandler handler;
    /**
     * Time of the last check_pending command that was acted on; repeats within 10 seconds are not
     * run.
     */
    private long lastCheckPending;
    /**
     * Set from the extras of every command that names a package; isImage selects image handling,
     * and the other two make the base URL the download address.
     */
    private boolean isImage;
    private boolean isCommunity;
    private boolean isFullUrl;

    /**
     * One download task on a pool thread: it downloads, unpacks when needed, then posts status
     * messages, with progress split so the download covers 0 to 90 and unpacking 90 to 100.
     */
    public class DownloadRunnable implements Runnable {
        public static final int PROGRESS_DOWNLOAD_LIMIT = 90;
        final String packageName;
        String packageBaseUrl;
        final String unzipPath;
        private final String payload;
        /**
         * Last progress value sent, written by both progress callbacks.
         */
        private int myProgress;
        private final boolean isImage = DownloadPackageService.this.isImage;
        private final boolean isCommunity = DownloadPackageService.this.isCommunity;
        private final boolean isFullUrl = DownloadPackageService.this.isFullUrl;

        public DownloadRunnable(String packageName, String packageBaseUrl, String unzipPath, String payload) {
            this.packageName = packageName;
            this.packageBaseUrl = packageBaseUrl;
            this.unzipPath = unzipPath;
            this.payload = payload;
        }

        /**
         * Logs throughput in kilobytes per second: 2,048,000 bytes in 4,000 ms gives 2000 KB over
         * 4 s, so 500.0.
         */
        private void reportDownloadSpeed(long time, long size) {
            double downloadSpeed = ((double) size / 1024.0) / ((double) time / 1000.);
            Bundle params = new Bundle();
            params.putString("fb_content_type", "Download_Speed");
            params.putDouble("valueToSum", downloadSpeed);
            // Any exception while reading the network type leaves the NetworkType key out; the
            // event is logged anyway.
            try {
                int networkType = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
                params.putInt("NetworkType", networkType);
            } catch (Exception e) {
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            logger.logEvent("Download_Speed", downloadSpeed, params);
        }

        /**
         * Sends a Download_State event; run() calls it with started and finished.
         */
        private void reportDownloadState(String state) {
            Bundle params = new Bundle();
            params.putString("fb_content_type", "Download_State");
            params.putString("state", state);
            AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
            logger.logEvent("Download_State", params);
        }

        /**
         * Extracts zipFile into destPath in two passes over the file: the first counts entries so
         * that the second can report progress as a percentage. Returns false on any IOException,
         * including one from the path check, and leaves whatever was already written in place;
         * otherwise returns true.
         */
        private boolean unpackZip(File zipFile, File destPath, FinishCallback<Integer> finishCallback) {
            int filesCounter = 0;
            if (!destPath.exists()) {
                destPath.mkdirs();
            }
            try {
                // pre-count number of files
                FileInputStream fis = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                // closeEntry skips the entry's data, so counting writes nothing; directory entries
                // are counted too.
                while (zis.getNextEntry() != null) {
                    filesCounter++;
                    zis.closeEntry();
                }
                zis.close();
                // perform extraction
                fis = new FileInputStream(zipFile);
                zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];
                int extractedFile = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();
                    if (finishCallback != null) {
                        // Progress is taken before the entry is written and sets extracted files
                        // against all entries: with 4 file entries it reports 0, 25, 50 and 75,
                        // never 100. This loop runs only when an entry exists, so filesCounter is
                        // at least 1 here.
                        int progress = (int) ((((float) extractedFile / filesCounter)) * 100);
                        finishCallback.finish(progress);
                    }

                    // skip entries that would end up outside the destination folder
                    if (!isValidZipEntry(filename, destPath)) {
                        continue;
                    }

                    // Directory entries are created but not counted in extractedFile.
                    if (ze.isDirectory()) {
                        File fmd = new File(destPath, filename);
                        fmd.mkdirs();
                        continue;
                    }

                    File target = new File(destPath, filename);
                    File toMake = target.getParentFile();

                    // Parent folders are made for files whose directory entry is absent or comes
                    // later in the archive.
                    if (!toMake.exists()) {
                        toMake.mkdirs();
                    }

                    // A file already at target is truncated and overwritten.
                    FileOutputStream fout = new FileOutputStream(target);

                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }

                    fout.close();
                    zis.closeEntry();
                    extractedFile++;
                }

                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }


        /**
         * Reads the interrupt flag of the calling thread, so it is meaningful only on the pool
         * thread running this task; Future.cancel(true) in executePackageCancel sets that flag.
         */
        public boolean isRunning() {
            return !(Thread.currentThread().isInterrupted());
        }

        @Override
        public void run() {
            // A task interrupted before it starts still reports cancel and finish, which keeps
            // unfinishedTasks balanced.
            if (!isRunning()) {
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_CANCELED, packageName);
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_TASK_FINISH, packageName);
                return;
            }
            // Marks the request downloading in the persisted queue, so a recreated service resumes
            // it from onCreate.
            handler.startRequest(packageName, packageBaseUrl, unzipPath, payload);

            // Each image gets its own folder per package; archives share one folder and are told
            // apart by package name.
            File destPath = new File(getFilesDir(), isImage ? "downloadedThemes/" + packageName : "downloadedArchives/");
            if (!destPath.exists())
                destPath.mkdirs();

            // create config file marking the folder as holding an image
            if (isImage) {
                try {
                    String configPath = destPath.getAbsolutePath() + "/config.json";
                    File configFile = new File(configPath);
                    // Written only once; a later download of the same image keeps the existing
                    // file. An exception here is printed and the download goes on.
                    if (!configFile.exists()) {
                        PrintWriter writer = new PrintWriter(configFile, "UTF-8");
                        writer.println("{\"type\":\"image\"}");
                        writer.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Images are saved as previewLW.jpg in the package folder, archives as the package
            // name plus .zip.
            File pathToPackage = new File(destPath, isImage ? "previewLW.jpg" : packageName + ".zip");

            File unzipPathDir = new File(unzipPath);
            try {
                // Any earlier file is removed before downloading; a failure is reported and the
                // download still goes ahead.
                if (pathToPackage.exists()) {
                    pathToPackage.delete();
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
            String packageFile = packageBaseUrl;

            if (isImage) {
                // The name is cut at the first .jpg, so a/pic.jpg becomes a/pic_large.jpg; with no
                // .jpg, indexOf gives -1, substring throws, and the catch keeps the base URL.
                try {
                    // use the large variant of the image
                    packageFile = packageFile.substring(0, packageFile.indexOf(".jpg")) + "_large.jpg";
                } catch (Exception e){
                    packageFile = packageBaseUrl;
                }
            }

            long startTime = System.currentTimeMillis();
            if (!isImage) {
                // For archives the file name is appended: base files/ and package ocean give
                // files/ocean.zip.
                packageFile += packageName + ".zip";
            }
            // Community and full-URL downloads use the base URL unchanged, so the _large image
            // variant and the .zip suffix apply only when both flags are false.
            String downloadUrl = (isCommunity || isFullUrl) ? packageBaseUrl : packageFile;
            // downloadOkHttp returns whether the file was fetched; its three callbacks report the
            // start, progress in percent, and the final size in bytes.
            boolean downloadSuccess = new PackageDownloadHelper().downloadOkHttp(this, downloadUrl, pathToPackage, new ActionCallback() {
                @Override
                public void callback() {
                    handler.sendMessageFor(ThreadStatusHandler.MESSAGE_STARTED, packageName);
                    reportDownloadState("started");
                }
            }, new FinishCallback<Integer>() {
                @Override
                public void finish(Integer progress) {
                    // Scales download percent into 0 to 90: 50 gives 45 and 100 gives 90; the
                    // clamp keeps values outside 0 to 100 in range.
                    myProgress = (int) ((progress / 100.0f) * PROGRESS_DOWNLOAD_LIMIT);
                    myProgress = Math.min(Math.max(0, myProgress), PROGRESS_DOWNLOAD_LIMIT);
                    handler.sendProgressFor(packageName, myProgress);
                }
            }, new FinishCallback<Long>() {
                @Override
                public void finish(Long fileSize) {
                    // Speed and the finished state are logged only for a positive size and elapsed
                    // time, which also keeps reportDownloadSpeed from dividing by zero.
                    long downloadTime = System.currentTimeMillis() - startTime;
                    if (fileSize <= 0) {
                        return;
                    }
                    if (downloadTime <= 0) {
                        return;
                    }
                    reportDownloadSpeed(downloadTime, fileSize);
                    reportDownloadState("finished");
                }
            });

            // Checked after the download returns, so a cancel that interrupts the thread
            // mid-download is reported as canceled rather than as success or error.
            if (isRunning()) {
                int downloadStatus = downloadSuccess ? ThreadStatusHandler.MESSAGE_DL_SUCCESS : ThreadStatusHandler.MESSAGE_DL_ERROR;
                // The handler does not read the progress argument for these two codes.
                handler.sendMessageFor(downloadStatus, packageName, PROGRESS_DOWNLOAD_LIMIT);
                if (!downloadSuccess) {
                    // A failed download stops here; the DL_ERROR message, once handled, removes
                    // the request from the queue.
                    handler.sendMessageFor(ThreadStatusHandler.MESSAGE_TASK_FINISH, packageName);
                    return;
                }
                // Images need no unpacking and count as success; archives are extracted into
                // unzipPath.
                boolean unpackSuccess = isImage ? true : unpackZip(pathToPackage, unzipPathDir, new FinishCallback<Integer>() {
                    @Override
                    public void finish(Integer progress) {
                        // Maps unpack percent into 90 to 100: 50 gives 90 + 5 = 95, and 25 gives
                        // 90 + 2 = 92 after truncation.
                        int finalProgress = (int) ((progress * (100 - PROGRESS_DOWNLOAD_LIMIT)) / 100.0f);
                        myProgress = PROGRESS_DOWNLOAD_LIMIT + (finalProgress);
                        myProgress = Math.min(Math.max(PROGRESS_DOWNLOAD_LIMIT, myProgress), 100);
                        handler.sendProgressFor(packageName, myProgress);
                    }
                });

                // Image downloads also get ZIP_SUCCESS, and that is the message that refreshes the
                // installed wallpapers for them.
                handler.sendMessageFor(unpackSuccess ? ThreadStatusHandler.MESSAGE_ZIP_SUCCESS : ThreadStatusHandler.MESSAGE_ZIP_ERROR, packageName);
                // The payload runs on this worker thread, after the unpack result is posted,
                // whether or not unpacking succeeded.
                if (payload != null && payload.contains("action")) {
                    ActionableStringPayload actionable = ActionableStringPayload.get(payload);
                    actionable.execute(DownloadPackageService.this);
                }

                try {
                    // remove the downloaded zip
                    if (!isImage) {
                        // Only the archive is removed after unpacking; the image file is the
                        // result of the download and stays.
                        pathToPackage.delete();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_TASK_FINISH, packageName);
            } else {
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_CANCELED, packageName);
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_TASK_FINISH, packageName);
            }

        }
    }

    /**
     * Takes status messages from worker threads and handles them one at a time on the main looper,
     * where unfinishedTasks is also raised by executePackageStart. Each message carries the
     * package name in its data bundle.
     */
    public class ThreadStatusHandler extends Handler {
        /**
         * Codes for Message.what; the send methods put them on messages and handleMessage switches
         * on them.
         */
        public static final int MESSAGE_STARTED = 0;
        public static final int MESSAGE_PROGRESS = 1;
        public static final int MESSAGE_DL_ERROR = 2;
        public static final int MESSAGE_DL_SUCCESS = 3;
        public static final int MESSAGE_ZIP_ERROR = 4;
        public static final int MESSAGE_ZIP_SUCCESS = 5;
        public static final int MESSAGE_CANCELED = 6;
        public static final int MESSAGE_TASK_FINISH = 7;

        @Override
        public void handleMessage(Message inputMessage) {
            String packageName = inputMessage.getData().getString("package_name");
            switch (inputMessage.what) {
                case MESSAGE_TASK_FINISH:
                    // Stop the service once no download is active anymore.
                    if (--unfinishedTasks <= 0) {
                        // stopForeground(true) also removes the notification; a count of zero or
                        // below both count as idle.
                        stopForeground(true);
                        stopSelf();
                    }
                    break;
                case MESSAGE_PROGRESS:
                    int progress = inputMessage.getData().getInt("package_progress");
                    DownloadStateHandler.publishProgress(DownloadPackageService.this, packageName, progress);
                    break;
                case MESSAGE_ZIP_ERROR:
                    // Errors and cancels drop the request from the persisted queue, so it is not
                    // resumed later.
                    endRequest(packageName, false);
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_error");
                    EventLogger.logEvent("DownloadedWallpaper", "ZipError", packageName);

                    break;
                case MESSAGE_ZIP_SUCCESS:
                    endRequest(packageName, true);
                    EventLogger.logEvent("DownloadedWallpaper", "ZipFinished", packageName);
                    // An extra event marks a download that ends while the activity is not resumed.
                    if (AppState.getInstance().activityState != AppState.ActivityState.Resumed) {
                        EventLogger.logEvent("DownloadedWallpaper", "DownloadFinishedInBackground", packageName);
                    }
                    InstalledWallpaperRepository.getInstance().refreshInstalled("added new theme ");
                    // The feature flag picks which bus event announces the new package: a
                    // PackageRemovedEvent carrying its name, or a PackageAddedEvent.
                    if (Config.NO_REQUEST_HTTP_WHEN_DOWNLOAD_THEMES_TO_LOCAL_DISK_ONLY_REFRESH_VIEW.isEnabled()) {
                        BusUtils.getBus().post(new ApkStatusListener.PackageRemovedEvent(packageName));
                    } else {
                        BusUtils.getBus().post(new ApkStatusListener.PackageAddedEvent());
                    }
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "zip_success");
                    break;
                case MESSAGE_DL_SUCCESS:
                    // Download success does not end the request; that waits for the unpack result,
                    // so a restart in between resubmits the task.
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_success");
                    EventLogger.logEvent("DownloadedWallpaper", "DownloadFinished", packageName);
                    if (AppState.getInstance().activityState != AppState.ActivityState.Resumed) {
                        EventLogger.logEvent("DownloadedWallpaper", "DownloadFinishedInBackground", packageName);
                    }
                    break;
                case MESSAGE_DL_ERROR:
                    endRequest(packageName, false);
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_error");
                    EventLogger.logEvent("DownloadedWallpaper", "DownloadError", packageName);
                    break;
                case MESSAGE_CANCELED:
                    endRequest(packageName, false);
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "no_download");
                    break;
                case MESSAGE_STARTED:
                    DownloadStateHandler.publish(DownloadPackageService.this, packageName, "download_started");
                    break;
            }
        }

        /**
         * Called from the worker thread at the start of run; locking on the handler keeps it from
         * interleaving with the main thread's queue updates, each of which reads the queue,
         * changes one request and writes it back.
         */
        public void startRequest(String packageName, String packageBaseUrl, String unzipPath, String payload) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                request.setState(DownloadRequest.State.downloading);
                request.setUnzipPath(unzipPath);
                request.setActionablePayload(payload);
                queue.write(DownloadPackageService.this);
            }
        }

        /**
         * Removes the package's request from the persisted queue.
         */
        public void endRequest(String packageName, boolean success) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                queue.removeRequest(packageName);
                queue.write(DownloadPackageService.this);
            }
        }

        /**
         * Starts every request that is waiting for Wi-Fi. executePackageStart enters this monitor
         * again through addRequest, which works because Java locks are reentrant; a package whose
         * task is still queued or running is skipped there.
         */
        public void checkPendingRequest() {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                List<DownloadRequest> allList = queue.getAll();
                if (allList != null) {
                    for (DownloadRequest request : allList) {
                        if (request.getState().equals(DownloadRequest.State.pending_wifi)) {
                            executePackageStart(request.packageName, request.packageBaseUrl, request.unzipPath, request.actionablePayload);
                        }
                    }
                }
            }
        }

        /**
         * Parks a request as pending_wifi without starting it; doSavePendingWifiDownload sends no
         * base URL, so packageBaseUrl is null on that path.
         */
        public void savePendingRequest(String packageName, String packageBaseUrl, String unzipPath, String payload) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                request.setUnzipPath(unzipPath);
                request.setActionablePayload(payload);
                request.setState(DownloadRequest.State.pending_wifi);
                queue.write(DownloadPackageService.this);
            }
        }

        /**
         * Resubmits requests still marked downloading, as left by a service that ended mid-task.
         * It is called from onCreate, where isImage, isCommunity and isFullUrl still hold false,
         * so each resubmitted runnable takes the archive path.
         */
        public void checkDownloadingRequest() {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                List<DownloadRequest> allList = queue.getAll();
                if (allList != null) {
                    for (DownloadRequest request : allList) {
                        if (request.getState().equals(DownloadRequest.State.downloading)) {
                            executePackageStart(request.packageName, request.packageBaseUrl, request.unzipPath, request.actionablePayload);
                        }
                    }
                }
            }
        }

        /**
         * Moves an idle request to pending and returns pending; a request in any other state is
         * left unchanged and its state is returned.
         */
        public DownloadRequest.State addRequest(String packageName, String packageBaseUrl) {
            synchronized (handler) {
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                DownloadRequest request = queue.getRequest(packageName, packageBaseUrl);
                if (request.getState() != DownloadRequest.State.idle) {
                    return request.getState();
                }
                request.setState(DownloadRequest.State.pending);
                queue.write(DownloadPackageService.this);
                return DownloadRequest.State.pending;
            }
        }

        /**
         * The three send methods differ only in whether package_progress is set; obtainMessage
         * takes a pooled Message and sendMessage queues it for handleMessage on the main looper.
         */
        public void sendMessageFor(int resultCode, String packageName, int progress) {
            Message completeMessage = this.obtainMessage();
            completeMessage.what = resultCode;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            b.putInt("package_progress", progress);
            completeMessage.setData(b);
            this.sendMessage(completeMessage);
        }

        public void sendMessageFor(int resultCode, String packageName) {
            Message completeMessage = this.obtainMessage();
            completeMessage.what = resultCode;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            completeMessage.setData(b);
            this.sendMessage(completeMessage);
        }

        /**
         * Used by both progress callbacks, which have already clamped the value into 0 to 100.
         */
        public void sendProgressFor(String packageName, int progress) {
            Message completeMessage = this.obtainMessage();
            completeMessage.what = ThreadStatusHandler.MESSAGE_PROGRESS;
            Bundle b = new Bundle();
            b.putString("package_name", packageName);
            b.putInt("package_progress", progress);
            completeMessage.setData(b);
            this.sendMessage(completeMessage);
        }
    }

    /**
     * Has two roles: static methods broadcast status intents and keep the last in-flight one per
     * package, and an instance wraps a BroadcastReceiver that passes matching status extras to a
     * callback until unregister is called.
     */
    public static class DownloadStateHandler {
        private static final String TAG = "DownloadStateHandler";
        BroadcastReceiver receiver;
        String packageName;
        private boolean handlesEvents;
        // last status broadcast per package, replayed when a status is requested
        static HashMap<String, Intent> lastSentIntentMap = new HashMap<>();

        /**
         * Registers at once and, for a non-null packageName, asks the service to replay that
         * package's current status.
         */
        public DownloadStateHandler(Context context, final String packageName, final FinishCallback<Bundle> finishCallback) {
            init(context, packageName, finishCallback);
        }

        /**
         * Leaves the receiver unset; init must be called before any event is delivered.
         */
        public DownloadStateHandler() {

        }

        public static void publish(Context context, String packageName, String state) {
            publish(context, packageName, state, false);
        }

        /**
         * Only download_pending and download_started are kept for replay; any other state stores
         * null, so a finished, failed or canceled package replays nothing. publishProgress keeps
         * progress intents.
         */
        public static void publish(Context context, String packageName, String state, boolean isDuplicate) {
            Intent intent = new Intent(BROADCAST_ACTION_RESPONSE);
            intent.putExtra("package_name", packageName);
            intent.putExtra("package_status", state);
            intent.putExtra("package_duplicate", isDuplicate);
            context.sendBroadcast(intent);
            if (state.equals("download_pending") || state.equals("download_started")) {
                lastSentIntentMap.put(packageName, intent);
            } else {
                lastSentIntentMap.put(packageName, null);
            }
        }

        /**
         * Resends the stored intent with package_duplicate set to true. This changes the stored
         * object itself, so later replays stay marked as duplicates. Returns false when nothing is
         * stored.
         */
        public static boolean publishLastIntent(Context context, String packageName) {
            if (lastSentIntentMap.get(packageName) != null) {
                Intent intent = lastSentIntentMap.get(packageName);
                intent.putExtra("package_duplicate", true);
                context.sendBroadcast(intent);
                return true;
            }
            return false;

        }

        public static void publishProgress(Context context, String packageName, int progress) {
            publishProgress(context, packageName, progress, false);
        }

        /**
         * Each progress broadcast replaces the stored intent, so a listener that registers
         * mid-download gets the latest percentage.
         */
        public static void publishProgress(Context context, String packageName, int progress, boolean isDuplicate) {
            Intent intent = new Intent(BROADCAST_ACTION_RESPONSE);
            intent.putExtra("package_name", packageName);
            intent.putExtra("package_status", "download_progress");
            intent.putExtra("package_duplicate", isDuplicate);
            intent.putExtra("package_progress", progress);
            context.sendBroadcast(intent);
            lastSentIntentMap.put(packageName, intent);
        }

        /**
         * Handled by the service's requestBroadcastReceiver, which is registered only between
         * onCreate and onDestroy.
         */
        public static void publishRequest(Context context, String packageName) {
            Intent intent = new Intent(BROADCAST_ACTION_REQUEST);
            intent.putExtra("package_name", packageName);
            context.sendBroadcast(intent);
        }

        /**
         * handlesEvents is set before registering, so broadcasts that arrive right away are passed
         * on.
         */
        private void register(Context context) {
            handlesEvents = true;
            context.registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION_RESPONSE));
        }

        /**
         * Builds the receiver around finishCallback: a null packageName receives the status of
         * every package, otherwise only intents whose package_name matches.
         */
        public void init(Context context, final String packageName, final FinishCallback<Bundle> finishCallback) {
            this.packageName = packageName;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Drops deliveries after unregister has cleared the flag.
                    if (!handlesEvents) {
                        return;
                    }
                    // If reading the extra throws, the intent is recorded for crash reports and
                    // the empty name matches no specific package, so only a listener with a null
                    // packageName still gets it.
                    String receivedPackage = "";
                    try {
                        receivedPackage = intent.getStringExtra("package_name");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().setCustomKey("packageName", packageName);
                        FirebaseCrashlytics.getInstance().setCustomKey("intent", AppHelper.intentToString(intent));
                        CrashReporter.logException(e);
                    }
                    // The callback gets the intent's extras bundle: package_name, package_status,
                    // package_duplicate and, for progress, package_progress.
                    if (packageName == null || packageName.equals(receivedPackage)) {
                        finishCallback.finish(intent.getExtras());
                    }
                }
            };
            register(context);
            if (packageName != null) {
                publishRequest(context, packageName);
            }
        }

        /**
         * Exceptions from unregisterReceiver, such as for a receiver that was never registered,
         * are ignored; the flag is cleared either way, so later deliveries are dropped.
         */
        public void unregister(Context context) {
            if (receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                } catch (Exception ignored) {

                }
            }
            handlesEvents = false;
        }
    }

    /**
     * Returns the runnable of a package whose task is queued or running. Futures stay in the map
     * after they end, and isDone is true for completed and canceled ones, which lets the same
     * package start again.
     */
    protected DownloadRunnable getRunnable(String packageName) {
        Future future = futureHashMap.get(packageName);
        if (future != null && !future.isDone()) {
            return runnableHashMap.get(packageName);
        }
        return null;
    }

    public DownloadPackageService() {
    }


    /**
     * Binding is not supported; clients use start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private HashMap<String, Future> futureHashMap = new HashMap<>();
    private HashMap<String, DownloadRunnable> runnableHashMap = new HashMap<>();
    /**
     * Tasks submitted and not yet finished; raised in executePackageStart and lowered by each
     * TASK_FINISH message, both on the main thread.
     */
    private int unfinishedTasks;
    private BroadcastReceiver requestBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every doStart helper uses startForegroundService, which on Android O and later requires
        // the service to call startForeground soon after it starts; the notification channel API
        // it needs exists only from O. 6 is the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(6, createForegroundNotification());
        }
        // With a core size of 1 and allowCoreThreadTimeOut, the pool drops to no threads after 60
        // idle seconds; tasks submitted in the meantime wait in the unbounded queue.
        mExecutor = new ThreadPoolExecutor(1, MAX_CONCURRENT_DOWNLOADS, WORKER_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        handler = new ThreadStatusHandler();
        // Answers publishRequest broadcasts by replaying the package's last in-flight status; a
        // request without package_name fails the precondition.
        requestBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !intent.getAction().equals(BROADCAST_ACTION_REQUEST)) {
                    return;
                }
                String packageName = intent.getStringExtra("package_name");
                String packageBaseUrl = intent.getStringExtra("package_base_url");
                Preconditions.check(packageName != null, "package name missing");
                DownloadQueue queue = DownloadQueue.read(DownloadPackageService.this);
                queue.getRequest(packageName, packageBaseUrl);
                DownloadStateHandler.publishLastIntent(context, packageName);
            }
        };
        registerReceiver(requestBroadcastReceiver, new IntentFilter(BROADCAST_ACTION_REQUEST));
        // Resumes requests left in downloading state once the receiver is in place.
        handler.checkDownloadingRequest();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(requestBroadcastReceiver);
    }

    /**
     * Minimal notification that keeps the service in the foreground; it is built only on Android O
     * and later, from onCreate.
     */
    private Notification createForegroundNotification() {
        String channel = createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);
        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_default)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notif_description_download_package_service))
                .build();
        return notification;
    }

    /**
     * Creates the channel and returns its id; creating an existing channel again does not
     * duplicate it, so this can run on every onCreate.
     */
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "caller";
        String channelName = "Call Screen Notifications";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setLightColor(Color.BLUE);
        chan.setImportance(NotificationManager.IMPORTANCE_MIN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Accepts an entry only when its canonical path is the destination itself or lies inside it:
     * with destination /data/x, a/b.txt resolves to /data/x/a/b.txt and passes, while ../y
     * resolves to /data/y and is rejected. The separator suffix stops /data/xy from passing a
     * plain prefix match. getCanonicalPath may throw IOException, which unpackZip turns into
     * failure.
     */
    private static boolean isValidZipEntry(String name, File destPath) throws IOException {
        String destCanonical = destPath.getCanonicalPath();
        String entryCanonical = new File(destPath, name).getCanonicalPath();
        return entryCanonical.equals(destCanonical) || entryCanonical.startsWith(destCanonical + File.separator);
    }


    /**
     * Starts the service with no command; onStartCommand returns early because no package is
     * named, but onCreate still resumes downloading requests if the service was not already
     * running.
     */
    public static void doStartEmpty(Context c) {
        Intent intent = new Intent(c, DownloadPackageService.class);
        ContextCompat.startForegroundService(c, intent);
    }

    /**
     * check_pending is acted on at most once every 10 seconds; a repeat falls through and returns
     * because this intent names no package.
     */
    public static void doStartPending(Context c) {
        Intent intent = new Intent(c, DownloadPackageService.class);
        intent.putExtra("command", "check_pending");
        ContextCompat.startForegroundService(c, intent);
    }

    /**
     * Cancellation arrives as a start command, so it reaches onStartCommand even when the service
     * has to be started first.
     */
    public static void doCancelDownload(Context c, String packageName) {
        Intent broadcastIntent = new Intent(c, DownloadPackageService.class);
        broadcastIntent.putExtra("package_name", packageName);
        broadcastIntent.putExtra("command", "cancel");
        ContextCompat.startForegroundService(c, broadcastIntent);
    }

    /**
     * Main start helper; the other overloads call it with downloadedArchives/ and default flags.
     */
    public static void doStartDownload(Context c, String directory, String packageName, String packageBaseUrl, String unzipPath,
                                       String payload, boolean isImage, boolean isCommunity, boolean isFullUrl) {
        Intent broadcastIntent = new Intent(c, DownloadPackageService.class);
        broadcastIntent.putExtra("package_name", packageName);
        broadcastIntent.putExtra("package_base_url", packageBaseUrl);
        broadcastIntent.putExtra("unzip_path", unzipPath);
        broadcastIntent.putExtra("directory", directory);
        broadcastIntent.putExtra("command", "start");
        broadcastIntent.putExtra("actionable_payload", payload);
        broadcastIntent.putExtra("is_image", isImage);
        broadcastIntent.putExtra("is_community", isCommunity);
        broadcastIntent.putExtra("key_is_full_url", isFullUrl);
        ContextCompat.startForegroundService(c, broadcastIntent);
    }

    public static void doStartDownload(Context c, String packageName, String packageBaseUrl, String unzipPath,
                                       String payload) {
        doStartDownload(c, "downloadedArchives/", packageName, packageBaseUrl, unzipPath, payload, false, false, false);
    }

    public static void doStartDownload(Context c, String packageName, String packageBaseUrl, String unzipPath,
                                       String payload, boolean isImage, boolean isCommunity) {
        doStartDownload(c, "downloadedArchives/", packageName, packageBaseUrl, unzipPath, payload, isImage, isCommunity, false);
    }

    public static void doStartDownload(Context c, String packageName, String packageBaseUrl, String unzipPath,
                                       String payload, boolean isImage, boolean isCommunity, boolean isFullUrl) {
        doStartDownload(c, "downloadedArchives/", packageName, packageBaseUrl, unzipPath, payload, isImage, isCommunity, isFullUrl);
    }

    /**
     * Queues a download to run later, when check_pending is handled; it carries no base URL and no
     * image, community or full-URL flags.
     */
    public static void doSavePendingWifiDownload(Context c, String packageName, String unzipPath,
                                       String payload) {
        Intent broadcastIntent = new Intent(c, DownloadPackageService.class);
        broadcastIntent.putExtra("package_name", packageName);
        broadcastIntent.putExtra("unzip_path", unzipPath);
        broadcastIntent.putExtra("directory", "downloadedArchives/");
        broadcastIntent.putExtra("command", "pending_wifi");
        broadcastIntent.putExtra("actionable_payload", payload);
        ContextCompat.startForegroundService(c, broadcastIntent);
    }

    /**
     * Runs on the main thread. Every path returns START_STICKY, so the system may recreate the
     * service after it is killed and call this again with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_STICKY;
        }
        String command = intent.getStringExtra("command");
        // Throttle example: a check at 0 s runs, and one at 4 s falls through to the package-name
        // check, which ends it because doStartPending sends no name. lastCheckPending starts at 0,
        // so the first check runs.
        if (command != null && command.equals("check_pending") && System.currentTimeMillis() - lastCheckPending >= 10000) {
            handler.checkPendingRequest();
            lastCheckPending = System.currentTimeMillis();
            return START_STICKY;
        }
        String packageName = intent.getStringExtra("package_name");
        String packageBaseUrl = intent.getStringExtra("package_base_url");
        // Commands without a package name, such as the bare start from doStartEmpty, end here.
        if (packageName == null)
            return START_STICKY;
        Preconditions.check(command != null, "command missing");
        // Each DownloadRunnable copies these fields when it is created, so a task keeps the values
        // that were set when it was submitted. A "cancel" command resets them to false.
        isImage = intent.getBooleanExtra("is_image", false);
        isCommunity = intent.getBooleanExtra("is_community", false);
        isFullUrl = intent.getBooleanExtra("key_is_full_url", false);

        String unzipPath;
        String payload;

        // An unknown command does nothing beyond the flag updates above.
        switch (command) {
            case "start":
                unzipPath = intent.getStringExtra("unzip_path");
                Preconditions.check(unzipPath != null, "unzip path missing");
                payload = intent.getStringExtra("actionable_payload");
                executePackageStart(packageName, packageBaseUrl, unzipPath, payload);
                break;
            case "cancel":
                executePackageCancel(packageName);
                break;
            case "pending_wifi":
                unzipPath = intent.getStringExtra("unzip_path");
                Preconditions.check(unzipPath != null, "unzip path missing");
                payload = intent.getStringExtra("actionable_payload");
                handler.savePendingRequest(packageName, packageBaseUrl, unzipPath, payload);
        }
        return START_STICKY;
    }

    /**
     * Marks the request pending if it is idle, then submits a new task unless one for this package
     * is still queued or running; a duplicate start returns without touching unfinishedTasks.
     */
    private void executePackageStart(String packageName, String packageBaseUrl, String unzipPath, String payload) {

        handler.addRequest(packageName, packageBaseUrl);
        if (getRunnable(packageName) != null) {
            return;
        }
        DownloadRunnable runnable = new DownloadRunnable(packageName, packageBaseUrl, unzipPath, payload);
        runnableHashMap.put(packageName, runnable);
        futureHashMap.put(packageName, mExecutor.submit(runnable));
        // Matched by the TASK_FINISH message the task posts when it ends.
        unfinishedTasks++;


    }

    /**
     * submit returns the FutureTask that the executor queues, so removing it from the work queue
     * succeeds only while the task is still waiting. In that case run never executes, and this
     * method posts the cancel and finish messages itself; a running task is interrupted by
     * cancel(true) and posts them from run once it sees the flag.
     */
    private void executePackageCancel(String packageName) {
        if (futureHashMap.get(packageName) != null) {
            boolean queued = mExecutor.getQueue().remove(futureHashMap.get(packageName));
            futureHashMap.get(packageName).cancel(true);
            if (queued) {
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_CANCELED, packageName);
                handler.sendMessageFor(ThreadStatusHandler.MESSAGE_TASK_FINISH, packageName);
            }
        }
        // The request leaves the persisted queue even when no task exists for the package.
        handler.endRequest(packageName, false);
    }




}
