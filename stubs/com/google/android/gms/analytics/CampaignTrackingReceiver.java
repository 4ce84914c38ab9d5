// Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics-impl, not
// served): receives the install referrer and sends nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    /**
     * Drops the referrer, which the real receiver records.
     */
    @Override
    public void onReceive(Context context, Intent intent) {}
}
