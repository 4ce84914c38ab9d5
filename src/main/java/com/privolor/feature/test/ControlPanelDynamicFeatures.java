/*
 * Test screen for on-demand module delivery through the Play Core SplitInstallManager. One button
 * requests the "unitywallpaper" module, another defers removal of every installed module, and a
 * third launches a test video activity by class name. Session updates reach stateListener, which
 * is registered in onResume and unregistered in onPause, so progress only shows while the screen
 * is in front. When the install finishes, the listener opens the Unity activity.
 */
package com.privolor.feature.test;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.Set;

public class ControlPanelDynamicFeatures extends Activity {
    private SplitInstallManager installManager;

    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cp_dynamicfeatures);
        // Created in onCreate, before onResume registers the listener on it.
        installManager = SplitInstallManagerFactory.create(this);

        View unityView  =   findViewById(R.id.cp_dynamic_unity);
        View uninstallView  =   findViewById(R.id.cp_dynamic_uninstall);
        View testVideoView  =   findViewById(R.id.cp_dynamic_test_video);
        progressText        = findViewById(R.id.cp_dynamic_progress);

        // The progress text stays hidden until the first download or install update arrives.
        hideProgress();

        unityView.setOnClickListener(v -> {
            SplitInstallRequest.Builder request = SplitInstallRequest.newBuilder();
            request.addModule("unitywallpaper");

            SplitInstallRequest install = request.build();
            // Success and failure of the request are not handled here; all feedback comes through
            // stateListener.
            Task<Integer> task = installManager.startInstall(install);

            task.addOnSuccessListener(sessionId -> {

            });

            task.addOnFailureListener(e -> {
            });
        });

        uninstallView.setOnClickListener(v -> uninstallFeatures());
        testVideoView.setOnClickListener(v -> {
            Intent intent = new Intent();
            // Explicit component name: if no such activity is installed, startActivity throws
            // ActivityNotFoundException.
            intent.setClassName("com.privolor.livewallpaperpro", "com.privolor.livewallpaper.unity.TestExoPlayerActivity");
            startActivity(intent);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        installManager.unregisterListener(stateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        installManager.registerListener(stateListener);
    }

    /**
     * A field initialised with the instance, so it exists before onResume runs. Inside the lambda,
     * this is the activity, which is needed to launch the confirmation dialog.
     */
    private final SplitInstallStateUpdatedListener stateListener =
            state -> {
                // Status values follow Play Core's SplitInstallSessionStatus: 2 downloading, 4
                // installing, 5 installed, 6 failed, 8 needs user confirmation. Other values are
                // ignored.
                switch (state.status()) {
                    case 2:
                        updateProgress(state);
                        break;

                    case 8:
                        try {
                            // Shows the system confirmation dialog; the install continues only
                            // after the user accepts.
                            installManager.startConfirmationDialogForResult(state, this, 1);
                        } catch (IntentSender.SendIntentException exception) {
                        }
                        break;

                    case 5:
                        progressText.setText("Install complete");
                        openUnity();
                        break;

                    case 4:
                        updateProgress(state);
                        break;

                    case 6:
                        progressText.setText("Download/Install Failed");
                        break;
                }
            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one passed to the confirmation dialog
        if (requestCode == 1) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openUnity() {
        Intent intent = new Intent();
        intent.setClassName("com.privolor.livewallpaperpro", "com.privolor.livewallpaper.unity.UnityMainActivity");
        startActivity(intent);
    }

    private void uninstallFeatures() {
        // deferredUninstall removes the modules later in the background. The success toast means
        // the request was accepted, not that the modules are already gone.
        Set<String> modulesToUninstall = installManager.getInstalledModules();

        Task<Void> uninstallTask =
                installManager.deferredUninstall(new ArrayList<String>(modulesToUninstall));

        uninstallTask.addOnSuccessListener(result -> {
            Toast.makeText(this, "Uninstall complete", Toast.LENGTH_LONG).show();
        });
        uninstallTask.addOnFailureListener(e -> {
            Toast.makeText(this, "Failed uninstall", Toast.LENGTH_LONG).show();
        });
    }

    private void updateProgress(SplitInstallSessionState state) {
        if (progressText.getVisibility() != View.VISIBLE) showProgress();

        long total = state.totalBytesToDownload();
        // Long arithmetic avoids overflow when multiplying by 100, and the total > 0 test avoids
        // dividing by zero. For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 /
        // 12,000,000 = 25, shown as "25%". An unknown total shows "0%".
        String text = (total > 0 ? state.bytesDownloaded() * 100 / total : 0) + "%";
        progressText.setText(text);
    }

    private void hideProgress() {
        progressText.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressText.setVisibility(View.VISIBLE);
    }
}
