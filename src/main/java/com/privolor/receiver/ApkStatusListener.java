/*
 * Reacts to package install and removal broadcasts. Every broadcast first refreshes the
 * installed-wallpaper repository. An added package from the shared package prefix then posts a bus
 * event and logs an install event to both Facebook and Firebase analytics. A removed package that
 * matches the stored selected theme relaunches a fixed main app with a close flag. Every broadcast
 * ends by posting a whole-theme reset event, and subclasses hook into keyboard-theme installs
 * through onThemeInstalled.
 */
package com.privolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.navigation.events.ReinitEvent;
import com.privolor.utils.BusUtils;

public class ApkStatusListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        // The action is read once and compared against both package actions; any other action
        // skips both branches but still gets the refresh and the final reset post.
        String action = intent.getAction().toString();

        // The refresh runs before the action is checked, so it happens for every broadcast this
        // receiver gets, tagged with the caller label apkstatus.
        InstalledWallpaperRepository.getInstance().refreshInstalled("apkstatus");

        if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                //Get package name
                String data = intent.getData().toString();
                // The data URI has the form package:<name>, so taking everything after the last
                // colon yields the bare name; e.g. package:com.example.app gives com.example.app.
                String packageName = data.substring(data.lastIndexOf(":")+1);

                // Only names containing the shared prefix are tracked, and this is a substring
                // test, so the prefix may appear anywhere in the name.
                if(packageName.contains("com.privolor")) {
                    BusUtils.getBus().post(new PackageAddedEvent());

                    Bundle bundle = new Bundle();
                    // The bundle key is the app's own label text, resolved from the application's
                    // labelRes, and the value is the installed package name.
                    bundle.putString(context.getResources().getString(context.getApplicationContext().getApplicationInfo().labelRes), packageName);
                    // The Facebook SDK must be initialized before AppEventsLogger.newLogger is
                    // used, so it is started on demand from this receiver.
                    if (!FacebookSdk.isInitialized()) {
                        FacebookSdk.sdkInitialize(context);
                    }
                    final AppEventsLogger logger = AppEventsLogger.newLogger(context);
                    final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

                    // Theme packages are matched by substring and take only this branch, while the
                    // keyboard package itself needs an exact contentEquals match, so theme
                    // installs never log as keyboard installs; a name matching no branch logs
                    // nothing beyond the bus event.
                    if(packageName.contains("com.privolor.keyboard.theme")) {
                        logger.logEvent("Keyboard_Theme_Installed", bundle);
                        firebaseAnalytics.logEvent("Keyboard_Theme_Installed", bundle);
                        onThemeInstalled(context);
                    } else if (packageName.contentEquals("com.privolor.keyboard")) {
                        logger.logEvent("Wave_Keyboard_Installed", bundle);
                        firebaseAnalytics.logEvent("Wave_Keyboard_Installed", bundle);
                    }
                    else if (packageName.contains("com.privolor.livewallpaper")) {
                        logger.logEvent("Wave_LW_Installed", bundle);
                        firebaseAnalytics.logEvent("Wave_LW_Installed", bundle);
                    } else if (packageName.contains("com.privolor.jellybearcrush")) {
                        logger.logEvent("JellyBearCrush_Installed", bundle);
                        firebaseAnalytics.logEvent("JellyBearCrush_Installed", bundle);
                    }
                }

            } catch (Exception e) {
                // Any failure while parsing the name or logging is printed and swallowed, so the
                // refresh result stands and the final reset event is still posted.
                e.printStackTrace();
            }
        }

        if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String data = intent.getData().toString();
            String packageName = data.substring(data.lastIndexOf(":")+1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When no theme is saved, the selected theme package defaults to wave.keyboard.green,
            // so removing a package by that exact name also triggers the relaunch.
            String previousKeyboard = prefs.getString("selected.theme.package", "wave.keyboard.green");
            if (packageName.equals(previousKeyboard)) {
                // Starts the launch intent of a fixed package with flags that clear its existing
                // task and close_activity set to true; a failing start is ignored.
                Intent mainApp = context.getPackageManager().getLaunchIntentForPackage("com.privolor.livewallpaperpro");
                mainApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainApp.putExtra("close_activity", true);
                try {
                    context.startActivity(mainApp);
                } catch (Exception e) {
                }
            }
        }

        // This is posted after both branches for every broadcast, so bus subscribers reset the
        // whole theme whatever the action was, including after a caught exception.
        BusUtils.getBus().post(new ReinitEvent(ReinitEvent.Type.wholeThemeReset));
    }

    /**
     * Called only for keyboard-theme installs, after both analytics events are logged; the base
     * version does nothing.
     */
    protected void onThemeInstalled(Context context) {
        // hook for subclasses
    }


    /**
     * These event classes carry no data: the constructors ignore their arguments, so subscribers
     * learn only that the event happened.
     */
    public static class PackageTagEvent {

        public PackageTagEvent(String packName) {

        }
    }

    public static class PackageAddedEvent {

        public PackageAddedEvent() {

        }
    }

    public static class PackageRemovedEvent {

        public PackageRemovedEvent(String packName) {

        }
    }

}
