package com.privolor.ad;

import android.content.Context;

/**
 * an ad source that can tell whether it is available, show itself and be destroyed
 */
public interface AdProvider {
	/**
	 * AdManager calls show() only after this returns true.
	 */
	boolean isAvailable(Context context);
	void show(Context context, Runnable listener);
	void onDestroy();
}
