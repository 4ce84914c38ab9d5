/*
 * Tracks connectivity in a static flag shared by every instance and caller. Each connectivity
 * broadcast and each isConnected call scans all networks, returns true at the first one in the
 * CONNECTED state, and otherwise clears the flag. Listeners in the static list hear about every
 * scan that finds nothing connected. On a switch from disconnected to connected, they are told
 * only when that network is neither Wi-Fi nor mobile.
 */
package com.privolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

    /**
     * This is {@link BroadcastReceiver} for monitoring {@link android.net.ConnectivityManager#CONNECTIVITY_ACTION} intent.
     * So any class that want to track the network related changes should ba a listener.
     */
    public class NetworkMonitor extends BroadcastReceiver {

        /**
         * Remembers the outcome of the previous scan, so a connection is treated as new only when
         * the flag was false; being static, it is shared by all receivers and isConnected calls.
         */
        private static boolean connected;

        /**
         * Accepts only TYPE_WIFI and TYPE_MOBILE; any other type, such as Ethernet or Bluetooth,
         * returns false.
         */
        public static boolean isNetworkTypeAllowed(NetworkInfo networkInfo) {

            int activeType = networkInfo.getType();

            if (activeType == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            if (activeType == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
            return false;
        }

        private static List<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

        /**
         * Returns at the first CONNECTED entry, so later networks are never inspected; with no
         * service or no entries, the method falls through to the disconnected path.
         */
        private static boolean checkConnectivity(Context context){
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                NetworkInfo[] infos = manager.getAllNetworkInfo();
                if (infos != null) {
                    for (int l = 0; l < infos.length; l++) {
                        if (infos[l].getState() == NetworkInfo.State.CONNECTED) {
                            // Listeners are told only on the transition from not connected, and
                            // only when the network's type fails isNetworkTypeAllowed;
                            // reconnecting over Wi-Fi or mobile notifies nobody.
                            if (!connected) {
                                connected = true;

                                if (!isNetworkTypeAllowed(infos[l])) {
                                    //Notify network state change
                                    if (listeners != null && listeners.size() > 0) {
                                        for (NetworkChangeListener listener : listeners) {
                                            listener.onNetworkChanged();
                                        }
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }

            // Reached when nothing is connected; listeners are notified on every such scan, even
            // when the flag was already false, so repeated broadcasts repeat the callback.
            connected = false;

            //Notify network state change
            if (listeners != null && listeners.size() > 0) {
                for (NetworkChangeListener listener : listeners) {
                    listener.onNetworkChanged();
                }
            }

            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity(context);
        }


        /**
         * Helper interface to track network changes
         */
        public static interface NetworkChangeListener {
            /**
             * This method will be called when any network change occurred
             */
            public void onNetworkChanged();
        }

        /**
         * Check network is connected or available, Requires ACCESS_NETWORK_STATE in your manifest
         *
         * @param context
         * @return true if the network is available or false otherwise
         */
        public static boolean isConnected(Context context) {
            // Has the same side effects as a broadcast: it updates the shared flag and may notify
            // listeners.
            return checkConnectivity(context);
        }
    }
