// Stand-in for FFmpeg-Android's (nl.bravobit:android-ffmpeg) FFtask: one running ffmpeg process.
package nl.bravobit.ffmpeg;

public class FFtask {
    private volatile Process process;
    private volatile boolean completed;
    volatile boolean killed;

    void setProcess(Process process) {
        this.process = process;
    }

    void setCompleted() {
        completed = true;
    }

    public boolean isProcessCompleted() {
        return completed;
    }

    boolean kill() {
        killed = true;
        Process running = process;
        if (running == null || completed) return false;
        running.destroy();
        return true;
    }
}
