// Stand-in for Countly's DeviceId (ly.count.android:sdk, not served): only the id types.
package ly.count.android.sdk;

public class DeviceId {
    public enum Type {
        /**
         * Lacks the library's other types.
         */
        ADVERTISING_ID,
    }
}
