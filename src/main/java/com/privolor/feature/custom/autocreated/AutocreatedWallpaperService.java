/*
 * Runs automatic theme creation as a foreground service driven by intents and callbacks.
 * startLabeling caps the list, joins it with semicolons and starts the service; onStartCommand
 * splits the string again and hands LabeledImage items to the shared ImageLabeler. Each labelled
 * image keeps only keyword labels and joins pendingItems. When the batch ends, images are grouped
 * by label, themes are requested from AutocreatedThemeBuilder, and pendingSlideshows and
 * pendingSingles count down in the builder callbacks until the service broadcasts and stops. Two
 * AppPreferences flags, started and finished, record progress across these steps.
 */
package com.privolor.feature.custom.autocreated;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.privolor.config.prefs.AppPreferences;
import com.privolor.livewallpaper.helper.DownloadState;
import com.privolor.livewallpaper.helper.WallpaperDownloads;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Foreground service that labels up to 40 images, then builds at most one three-image slideshow
 * theme and at most two single-image themes. When nothing is left pending, it broadcasts
 * "com.privolor.autocreated".
 */
public class AutocreatedWallpaperService extends Service implements ImageLabeler.ImageLabelListener, AutocreatedThemeBuilder.ThemeBuilderCallback
{
    /**
     * Set when a batch starts; while it is true, new image lists are ignored.
     */
    private boolean analysing = false;
    private ImageLabeler labeler;
    /**
     * Images that carry at least one keyword label; onBatchFinished removes those used in the
     * slideshow before it picks singles.
     */
    ArrayList<LabeledImage> pendingItems;
    /**
     * Counts themes requested but not yet reported by the builder; both counters must be zero or
     * below before the callbacks call finishAndStop.
     */
    private int pendingSlideshows;
    private int pendingSingles;

    /** Requests autocreation by starting the service. The service runs in the foreground. */
    public static void startLabeling(Context context, List<String> imagePaths)
    {
        // Null or empty input returns before any preference or service change.
        if (imagePaths == null || imagePaths.size() == 0) return;

        // Starts the overlay pack download without waiting for it; its result and errors are
        // discarded.
        if (!WallpaperDownloads.hasPackage(context, "vfx/overlay")) {
            downloadOverlayPack(context);
        }

        // Paths travel as one string that is split again on semicolons, so no path may contain a
        // semicolon. With 55 paths, only the first 40 are sent.
        String images = StringUtils.join(";", imagePaths.subList(0, Math.min(40, imagePaths.size()))); // first limit to max 40 images, then join as string
        Intent intent = new Intent(context, AutocreatedWallpaperService.class);
        intent.putExtra("extra_autocreated_command", "command_start_labeling");
        intent.putExtra("extra_autocreated_images", images);
        // This flag is cleared in finishAndStop, in onBatchFinished when no theme is pending, or in
        // onStartCommand when the system restarts the service without an intent.
        AppPreferences.setAlreadyAutocreatedStarted(context, true);
        // On Android O and later, this requires the service to call startForeground soon after it
        // starts, which onCreate does.
        androidx.core.content.ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // NotificationChannel exists only from Android O, so the notification and its channel are
        // built only inside this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForeground(13,createNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent means the system restarted this sticky service. There is no image list to
        // resume, so nothing is analysed and the service stops.
        if (intent == null) {
            AppPreferences.setAlreadyAutocreatedStarted(this,false);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only command_start_labeling is handled; any other command falls through and the service
        // keeps running.
        String command = intent.getStringExtra("extra_autocreated_command");
        String images = intent.getStringExtra("extra_autocreated_images");
        switch (command) {
            case "command_start_labeling":
                handleImageList(images);
                break;
        }

        // Sticky, so the system may restart the service with a null intent, which the check above
        // handles.
        return START_STICKY;
    }

    private void handleImageList(String images) {
        // A second request that arrives during an analysis is dropped, not queued.
        if (analysing) return;
        List<String> list = splitImagePaths(images);
        if (list == null || list.size() == 0) return;

        // Cleared before the analysis, so the finished flag reflects only this run.
        AppPreferences.setAutocreatedFinished(this,false);
        analyzeImages(list);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Notification createNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, createNotificationChannel2());
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_default);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText((CharSequence) getString(R.string.notif_autocreate_wlps_service));
        return notificationBuilder.build();
    }

    /**
     * Uses minimum importance and private lock-screen visibility; the returned id ties the
     * notification to this channel.
     */
    private String createNotificationChannel2() {
        String channelId = getString(R.string.channel_id_autocreate_wlps_service);
        String channelName = getString(R.string.notif_autocreate_wlps_service);
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setLightColor(Color.BLUE);
        chan.setImportance(NotificationManager.IMPORTANCE_MIN);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public void onSlideshowThemeCreated() {
        // Runs on the builder's worker thread, and finishes only when the single-image count has
        // also reached zero.
        pendingSlideshows--;
        if (pendingSlideshows <= 0 && pendingSingles <= 0) finishAndStop();
    }

    @Override
    public void onImageThemeCreated() {
        // Called synchronously from inside the loop in onBatchFinished, so the count can reach
        // zero and call finishAndStop before onBatchFinished returns.
        pendingSingles--;
        if (pendingSlideshows <= 0 && pendingSingles <= 0) finishAndStop();
    }

    private static void downloadOverlayPack(Context context) {
        WallpaperDownloads.downloadVfx(context).subscribe((Consumer<DownloadState>) state -> {}, (Consumer<Throwable>) err -> {});
    }

    /**
     * Returns a modifiable list of the pieces, or null for a missing extra, which handleImageList
     * treats like an empty list.
     */
    private List<String> splitImagePaths(String images) {
        if (images == null) return null;
        return new ArrayList<>(Arrays.asList(images.split(";")));
    }

    private void analyzeImages(List<String> paths) {
        ArrayList<LabeledImage> list = new ArrayList<>();
        for (int i=0; i<paths.size(); i++) {
            // LabeledImage does not store the index or the null label; it keeps only the path.
            list.add(new LabeledImage(i, paths.get(i), null));
        }
        startAnalysis(list);
    }

    private void startAnalysis(ArrayList<LabeledImage> list) {
        analysing = true;
        // A fresh list per batch, so results from an earlier run are not mixed in.
        pendingItems = new ArrayList<>();
        // ImageLabeler is a singleton. This service becomes its listener for the batch.
        labeler = ImageLabeler.getInstance(getApplicationContext(), this);
        // The labeler calls onItemAnalyzed for each image that has labels, then onBatchFinished
        // once.
        labeler.analyseBatch(list);
    }

    /**
     * Keeps only labels in the builder's keyword list; for example, Cat, Tree and Pet become Cat
     * and Pet. Images left with no label are dropped.
     */
    @Override public void onItemAnalyzed(LabeledImage item) {
        List<String> labels = item.getLabels();
        List<String> filteredLabels = new ArrayList<>();
        for (int i=0; i<labels.size(); i++) {
            String label = labels.get(i);
            if (AutocreatedThemeBuilder.isKeyword(label)) filteredLabels.add(label);
        }
        if (filteredLabels.size() > 0) {
            item.setLabels(filteredLabels);
            pendingItems.add(item);
        }
    }

    @Override
    public void onBatchFinished() {
        pendingSlideshows = 0;
        pendingSingles = 0;
        boolean canCreateSlideshow = false;
        List<LabeledImage> singleItems = new ArrayList<>();
        List<LabeledImage> slideshowImages = new ArrayList<>();
        // An image with two keyword labels appears in both groups. HashMap order is unspecified,
        // so which qualifying label yields the slideshow is not fixed.
        HashMap<String, List<LabeledImage>> labelMap = groupItemsByLabel();
        Iterator<Map.Entry<String, List<LabeledImage>>> iterator = labelMap.entrySet().iterator();
        // Stops after the first label with three or more images. With A (Cat, Pet), B (Cat), C
        // (Cat) and D (Dog), reaching Cat takes A, B and C for the slideshow and removes them from
        // pendingItems, leaving D as the only single.
        while (iterator.hasNext() && pendingSlideshows < 1) {
            Map.Entry<String, List<LabeledImage>> entry = iterator.next();
            List<LabeledImage> list = entry.getValue();
            if (list.size() >= 3 && pendingSlideshows < 1) {
                canCreateSlideshow = true;
                //list subset for each slideshow
                slideshowImages = new ArrayList<>();
                for (int i=0; i<3; i++) {
                    slideshowImages.add(list.get(i));
                    pendingItems.remove(list.get(i));
                }
                pendingSlideshows = 1;
            }
            // Removes the entry from the local map only; pendingItems is not changed by this.
            iterator.remove();
        }

        // Example: A (Cat), B (Dog), C (Moon) and D (Sunset) share no label, so the first three in
        // arrival order, A, B and C, form the slideshow and D becomes a single.
        if (!canCreateSlideshow && pendingItems.size() >= 3) { //grouping by excluded some images, check with list that was not grouped
            canCreateSlideshow = true;
            slideshowImages = new ArrayList<>(pendingItems.subList(0,3));
            pendingItems.subList(0,3).clear();
            pendingSlideshows = 1;
        }

        //even if there were enough images to create slideshow, remaining ones create singles anyway
        for (int i=0; i<pendingItems.size() && i < 2; i++) {
            // At most the first two remaining images become singles. The counter is complete
            // before any builder call, so the callbacks count down from the full total.
            singleItems.add(pendingItems.get(i));
            pendingSingles++;
        }
        // The slideshow starts on a worker thread and reports later; each single below completes
        // and reports during its own call.
        if (canCreateSlideshow) {
            AutocreatedThemeBuilder.getInstance().createSlideshowTheme(this, slideshowImages, this);
        }
        if (singleItems.size() > 0) {
            for (LabeledImage img : singleItems) {
                AutocreatedThemeBuilder.getInstance().createImageTheme(this, img.getPath(), this);
            }
        }
        // Zero here means either nothing was queued or every queued theme has already reported
        // back. Unlike finishAndStop, this path leaves the finished preference unchanged.
        if (pendingSlideshows == 0 && pendingSingles == 0) {
            AppPreferences.setAlreadyAutocreatedStarted(this,false);
            Intent finishIntent = new Intent("com.privolor.autocreated");
            finishIntent.putExtra("autocreate_ready",true);
            sendBroadcast(finishIntent);
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Maps each keyword label to the pending images that carry it, in pendingItems order, so the
     * first three of a group are the earliest arrivals.
     */
    private HashMap<String, List<LabeledImage>> groupItemsByLabel() {
        HashMap<String, List<LabeledImage>> map = new HashMap<>();
        for (LabeledImage item : pendingItems) {
            List<String> labels = item.getLabels();
            for (String s : labels) {
                if (map.containsKey(s)) {
                    List<LabeledImage> items = map.get(s);
                    if (items != null) items.add(item);
                } else {
                    List<LabeledImage> items = new ArrayList<>();
                    items.add(item);
                    map.put(s, items);
                }
            }
        }
        return map;
    }

    /**
     * Clears the started flag, sets the finished flag, broadcasts autocreate_ready, and removes
     * the notification as the service stops.
     */
    private void finishAndStop() {
        AppPreferences.setAlreadyAutocreatedStarted(this,false);
        AppPreferences.setAutocreatedFinished(this,true);
        Intent finishIntent = new Intent("com.privolor.autocreated");
        finishIntent.putExtra("autocreate_ready",true);
        sendBroadcast(finishIntent);
        stopForeground(true);
        stopSelf();
    }
}
