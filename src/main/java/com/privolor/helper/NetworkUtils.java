/*
 * Reports whether the device is online and roughly classifies the current connection.
 * isNetworkConnected delegates to NetworkMonitor, while getNetworkClass checks Wi-Fi through
 * ConnectivityManager before falling back to the cellular radio type from TelephonyManager.
 */
package com.privolor.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.privolor.receiver.NetworkMonitor;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        // A null context short-circuits to true, so callers without a context go on as if online.
        return context==null || NetworkMonitor.isConnected(context);
    }

    public static NetworkClass getNetworkClass(Context context) {
        NetworkClass networkClass = NetworkClass.Unknwon;
        boolean isWiFi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only TYPE_WIFI is checked, so Ethernet or other non-cellular links fall through to the
        // telephony lookup.
        isWiFi = networkInfo != null && networkInfo.isConnected();
        if (isWiFi) {
            return NetworkClass.Wifi;
        } else {
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any type not listed below, including NETWORK_TYPE_UNKNOWN and newer types such as
            // NR, ends in the Unknwon default.
            int networkType = mTelephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkClass.Class_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return NetworkClass.Class_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkClass.Class_4G;
            }
        }

        return networkClass;
    }

    public enum NetworkClass {
        Class_2G, Class_3G, Class_4G, Wifi, Unknwon
    }

}
