// Stand-in for FFmpeg-Android's (nl.bravobit:android-ffmpeg) FFmpeg, which runs a bundled ffmpeg
// binary: this one runs the same command line with the system's ffmpeg program (/usr/bin/ffmpeg)
// on a worker thread and reports each output line, then success or failure, then finish, to the
// handler on the main thread. A killed run reports nothing more.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub, unlike the library, which uses it to locate the app's
     * own ffmpeg binary.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    /**
     * Only checks that the system binary can run, where the library also checks the device's CPU
     * architecture and installs its bundled binary.
     */
    public boolean isSupported() {
        return new File(BINARY).canExecute();
    }

    public FFtask execute(String[] cmd, FFcommandExecuteResponseHandler handler) {
        final FFtask task = new FFtask();
        final List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(cmd));
        post(task, handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                task.setProcess(process);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String message = line;
                    post(task, () -> handler.onProgress(message));
                }
                success = process.waitFor() == 0;
            } catch (Exception e) {
                output.append(e);
            }
            task.setCompleted();
            final String result = output.toString();
            final boolean succeeded = success;
            post(task, () -> {
                if (succeeded) handler.onSuccess(result);
                else handler.onFailure(result);
                handler.onFinish();
            });
        }, "ffmpeg").start();
        return task;
    }

    public boolean killRunningProcesses(FFtask task) {
        return task != null && task.kill();
    }

    private void post(FFtask task, Runnable callback) {
        mainHandler.post(() -> {
            if (!task.killed) callback.run();
        });
    }
}
