// Stand-in for Countly's analytics SDK (ly.count.android:sdk, not served).
// It SENDS NOTHING: no connection is opened, whatever server address init is given (the app
// passes the fixed address 203.0.113.10, which no run or test may call). init only marks the
// instance initialised; events and sessions are dropped.
package ly.count.android.sdk;

import android.content.Context;

import java.util.Map;

public class Countly {
    private static final Countly instance = new Countly();

    private boolean initialized;

    public static Countly sharedInstance() { return instance; }

    /**
     * The real init rejects invalid arguments; this one checks none.
     */
    public synchronized Countly init(Context context, String serverURL, String appKey, String deviceID, DeviceId.Type idMode) {
        initialized = true;
        return this;
    }

    public synchronized boolean isInitialized() { return initialized; }

    public Countly setLoggingEnabled(boolean enableLogging) { return this; }

    public void onStart(android.app.Activity activity) {}

    public void onStop() {}

    public void recordEvent(String key, Map<String, String> segmentation, int count) {}
}
