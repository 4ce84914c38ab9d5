// Stand-in for FFmpeg-Android's (nl.bravobit:android-ffmpeg) ExecuteBinaryResponseHandler: a
// handler that ignores every callback, for callers to override the ones they need.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler implements FFcommandExecuteResponseHandler {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onFinish() {
    }
}
