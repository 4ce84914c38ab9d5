// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallManager (no
// Play Store here): an install completes at once, its modules count as installed from then on in
// this process, and the registered listeners get the INSTALLED (5) state on the main thread.
package com.google.android.play.core.splitinstall;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SplitInstallManager {
    private static final Set<String> installedModules = new HashSet<>();
    private static int lastSessionId;

    private final List<SplitInstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Set<String> getInstalledModules() {
        synchronized (installedModules) {
            // Only modules installed through this class in this process count.
            return new HashSet<>(installedModules);
        }
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        int sessionId;
        synchronized (installedModules) {
            // Marks modules installed at once; Play Core downloads them and reports progress
            // states before INSTALLED.
            installedModules.addAll(request.getModuleNames());
            sessionId = ++lastSessionId;
        }
        SplitInstallSessionState state = new SplitInstallSessionState(sessionId, 5, 0, 0, 0,
                request.getModuleNames());
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SplitInstallStateUpdatedListener listener : listeners) listener.onStateUpdate(state);
        });
        return Task.forResult(sessionId);
    }

    public Task<Void> deferredUninstall(List<String> moduleNames) {
        synchronized (installedModules) {
            // Removes at once; Play Core only uninstalls later, in the background.
            installedModules.removeAll(moduleNames);
        }
        return Task.forResult(null);
    }

    /** No install here asks for confirmation, so there is no dialog to start. */
    public boolean startConfirmationDialogForResult(SplitInstallSessionState state, Activity activity,
            int requestCode) throws IntentSender.SendIntentException {
        return false;
    }
}
