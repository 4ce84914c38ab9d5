// Stand-in for FFmpeg-Android's (nl.bravobit:android-ffmpeg) FFcommandExecuteResponseHandler:
// the callbacks of one ffmpeg run, all called on the main thread.
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {
    void onStart();

    /** One line of ffmpeg's output, e.g. a "frame=... time=00:00:05.00 ..." progress line. */
    void onProgress(String message);

    /** The whole output, after ffmpeg exited with 0. */
    void onSuccess(String message);

    /** The whole output, after ffmpeg failed or could not start. */
    void onFailure(String message);

    /** Called last, after onSuccess or onFailure. */
    void onFinish();
}
