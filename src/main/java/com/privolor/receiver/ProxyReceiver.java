/*
 * Routes notification and pop-up dialog taps. When the source extra is notification or pop_dialog,
 * the destination extra chooses between the main activity, which carries an optional shortname,
 * and a store page for a keyboard theme. Analytics is initialized on every broadcast before
 * routing, and other sources and destinations do nothing.
 */
package com.privolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privolor.analytics.AnalyticsManager;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.BaseDetailFragment;

public class ProxyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationSource = intent.getStringExtra("source");
        AnalyticsManager.init(context);

        // Both accepted sources take the same routing path; any other value falls out of the
        // switch without action.
        switch (notificationSource) {
            case "notification":
                routeDestination(context, intent);
                return;
            case "pop_dialog":
                routeDestination(context, intent);
                return;
        }
    }

    private void routeDestination(Context context, Intent intent) {
        String destination = intent.getStringExtra("destination");

        switch (destination) {
            case "wave_app": {
                Intent newIntent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String shortname = intent.getStringExtra("shortname");
                if (shortname != null){
                    newIntent.putExtra("shortname", shortname);
                }
                context.startActivity(newIntent);
                return;
            }
            case "store": {
                final String shortName = getShortName(intent);
                // Builds a market URI for the theme package named by shortname, with an encoded
                // referrer. For example, shortname blue gives an id ending in keyboard.theme.blue
                // and a referrer that decodes to utm_source=<this
                // package>&utm_medium=<THEME_OF_THE_DAY>&utm_term=download%2Bfree. The term is
                // encoded twice so the plus survives a second decode.
                String url = "market://details?id=com.privolor.keyboard.theme." + shortName + "&referrer=utm_source%3D" +
                        context.getPackageName() + "%26utm_medium%3D" + BaseDetailFragment.DetailSource.THEME_OF_THE_DAY + "%26utm_term%3Ddownload%252Bfree";
                Uri uri = Uri.parse(url);
                Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMarket.setData(uri);

                context.startActivity(intentMarket);
                return;
            }
            default:
                return;
        }
    }

    private String getShortName(Intent intent) {
        return intent.getStringExtra("shortname");
    }
}
