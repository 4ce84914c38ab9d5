/*
 * Test screen with four buttons, each starting a download of one named live wallpaper package
 * through DownloadPackageService into a shared temporary folder. A single DownloadStateHandler
 * field listens for status updates. It is created on the first click and dropped by releaseHandler
 * when a download finishes, fails or reports nothing to download, so the next click registers a
 * fresh one. While it exists, later clicks still start downloads but reuse that first handler.
 */
package com.privolor.feature.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.privolor.app.ThemeFileUtils;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.inappcontent.DownloadPackageService;
import com.privolor.livewallpaperpro.R;

import java.io.File;

public class CPUnity extends Activity {
    /**
     * Computed once when the class loads, from the live wallpaper root path. Every button uses it
     * as the destination.
     */
    private static final String tempDirectory = ServerUrls.getLiveWallpaperRoot() + "res_temp/";

    private DownloadPackageService.DownloadStateHandler downloadHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_unity);
        final View christmasView    = findViewById(R.id.cp_unity_download_christmas);
        final View luxWatchView     = findViewById(R.id.cp_unity_download_luxwatch);
        final View dicesView        = findViewById(R.id.cp_unity_download_dice);
        final View spView           = findViewById(R.id.cp_unity_download_pipes);

        christmasView.setOnClickListener(v -> {
            startDownload("com.privolor.livewallpaper.christmasmagiclivewallpaper", tempDirectory);
        });

        luxWatchView.setOnClickListener(v -> {
            startDownload("com.privolor.livewallpaper.luxurywatchlivewallpaper", tempDirectory);
        });

        dicesView.setOnClickListener(v -> {
            startDownload("com.privolor.livewallpaper.rollingdiceslivewallpaper", tempDirectory);
        });

        spView.setOnClickListener(v -> {
            startDownload("com.privolor.livewallpaper.steampunkpipeslivewallpaper3dv2", tempDirectory);
        });
    }

    private void startDownload(String wallpaper, String destination){
        // Only one handler exists at a time: a second click before release keeps the handler
        // created with the first wallpaper's name.
        if (downloadHandler == null) {
            downloadHandler = new DownloadPackageService.DownloadStateHandler(this, wallpaper, bundle -> {
                String state = bundle.getString("package_status");

                // Maps the reported status to a download stage, -1 for unknown ones
                int comp1downStat;

                switch (state){
                    case "no_download":
                        comp1downStat = 0;
                        break;
                    case "download_started":
                        comp1downStat = 1;
                        break;
                    case "download_progress":
                        comp1downStat = 2;
                        break;
                    case "download_success":
                        comp1downStat = 3;
                        break;
                    case "zip_success":
                        comp1downStat = 4;
                        break;
                    case "download_error":
                        comp1downStat = 5;
                        break;
                    default:
                        comp1downStat = -1;
                        break;
                }

                // Stages 0, 4 and 5 end tracking by releasing the handler, and stage 1 shows a
                // toast. Stages 2 and 3 do nothing, and -1 matches no case, so unknown statuses
                // are ignored.
                switch (comp1downStat) {
                    case 0:
                        releaseHandler();
                        break;

                    case 1:
                        Toast.makeText(CPUnity.this, "Wallpaper download started", Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        // Progress updates are ignored, so no percentage is shown.
                        break;

                    case 3:
                        // Do nothing
                        break;

                    case 4:
                        releaseHandler();
                        Toast.makeText(CPUnity.this, "Wallpaper download complete", Toast.LENGTH_SHORT).show();
                        break;

                    case 5:
                        releaseHandler();
                        Toast.makeText(CPUnity.this, "Wallpaper download error", Toast.LENGTH_SHORT).show();
                        break;
                }
            });
        }


        // Theme folder under the app's files directory, passed as an absolute path alongside the
        // temporary destination.
        File tpath = ThemeFileUtils.getFilesSubdir(this, "downloadedThemes/");

        DownloadPackageService.doStartDownload(this, wallpaper, destination, tpath.getAbsolutePath(), null,
                false, false, false);
    }

    private void releaseHandler() {
        // Unregisters from this activity and clears the field so startDownload builds a new
        // handler. A second call does nothing.
        if (downloadHandler != null) {
            downloadHandler.unregister(this);
            downloadHandler = null;
        }
    }
}
