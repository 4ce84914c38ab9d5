/*
 * Reports whether the running device's ANDROID_ID appears in a fixed in-code table of device IDs.
 */
package com.privolor.utils;

import android.content.Context;
import android.provider.Settings;

import com.privolor.logging.CrashReporter;

import java.util.HashMap;

public class DeviceChecker {

	private static final HashMap<String, String> knownDevices = new HashMap<>();

	static {
		knownDevices.put("47c1cc31e151ec56", "One Plus X 1003");
	}

	public static boolean isKnownDevice(Context context) {
		try {
			// A null ID, an empty ID or an ID missing from the table gives false. Any exception
			// while reading also gives false, after it is logged and sent to CrashReporter.
			String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				return false;
			} else if (!androidId.isEmpty() && knownDevices.containsKey(androidId)){
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.logException(e);
			return false;
		}

	}
}
