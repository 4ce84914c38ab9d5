/*
 * Sends a link to the Facebook app through a plain-text ACTION_SEND intent and keeps a persisted
 * share-version choice. The constructor registers with the event bus, reads or randomly picks a
 * ShareVersion in the facebook_share preferences, and runs a message split test; unregister undoes
 * the bus registration. When an activity result arrives while a pending share is held, a cancelled
 * result for request code 64207 triggers a direct app share, and the pending share is then
 * cleared. The context is held weakly, so shareToFacebook needs it to still be alive.
 */
package com.privolor.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.share.widget.ShareDialog;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.ActivityResultEvent;
import com.privolor.split.SplitTest;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("ALL")
public class FacebookShare {

    /**
     * Held weakly so this helper does not keep the context alive; contextRef.get() returns null
     * once the context is collected.
     */
    WeakReference<Context> contextRef;

    private PendingShare pendingShare;
    ShareVersion shareVersion;
    private final SharedPreferences preferences;

    static {
        TimeUnit.DAYS.toMillis(3);
    }

    public FacebookShare(Context context) {

        // A registration failure is reported instead of thrown, so construction still finishes.
        try {
            BusUtils.getBus().register(FacebookShare.this);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        contextRef = new WeakReference<>(context);
        preferences = context.getSharedPreferences("facebook_share", Context.MODE_PRIVATE);
        String versionName = preferences.getString("version_name", "");

        String message1 = context.getResources().getString(R.string.facebook_share_v1_message_split_1);
        String message2 = context.getResources().getString(R.string.facebook_share_v1_message_split_2);
        String message3 = context.getResources().getString(R.string.facebook_share_v1_message_split_3_NEW);
        // The split test draws and stores a message index under Version1_message_split
        // preferences, then setVariant forces the in-memory choice to the third message without
        // changing the stored index.
        new SplitTest<>(context, "Version1_message_split", message1, message2, message3).setVariant(message3);

        // valueOf throws on the empty default or an unknown stored name; the exception is
        // swallowed so shareVersion stays null and a fresh random pick follows.
        try {
            shareVersion = ShareVersion.valueOf(versionName);
        } catch (Exception e) {
        }
        if (shareVersion == null) {
            shareVersion = randomVersion();
            // Persisting the name makes the random pick stick across launches.
            preferences.edit().putString("version_name", shareVersion.name()).apply();
        }
        // After construction the field holds Version1 whatever was stored or picked; the picked
        // name lives only in preferences.
        shareVersion = ShareVersion.Version1;
    }

    private ShareVersion randomVersion() {
        // Uniform pick over the enum constants; with two constants each has a one-in-two chance.
        return ShareVersion.values()[new Random().nextInt(ShareVersion.values().length)];
    }

    public enum ShareVersion {
        Version1, Version2
    }

    public void unregister() {
        // Any exception from the bus is swallowed, so calling this when not registered does not
        // throw to the caller.
        try {
            BusUtils.getBus().unregister(FacebookShare.this);
        } catch (Exception e) {
        }
    }

    @Subscribe
    public void onActivityResult(ActivityResultEvent rEvent) {

        CrashReporter.log("FacebookShare", "onActivityResult: " + rEvent.toString());
        if (pendingShare != null) {
            CrashReporter.log("FacebookShare", "onActivityResult: pending share " + pendingShare.message);
            // Only a cancelled result with request code 64207 leads to a retry through the app
            // share; any other result just drops the pending share.
            if (rEvent.resultCode == Activity.RESULT_CANCELED && rEvent.requestCode == 64207) {
                if (!shareToFacebook(pendingShare.link)) {
                    pendingShare.withMode(ShareDialog.Mode.WEB);
                }
            }
            // Cleared after any result, so a pending share is acted on at most once.
            pendingShare = null;
        }
    }

    /**
     * Returns true only when an activity whose name contains facebook.katana was found and
     * started; returns false when none matches or launching throws.
     */
    public boolean shareToFacebook(Uri link) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, link.toString());
        final PackageManager packageManager = contextRef.get().getPackageManager();
        // Resolves every activity that accepts plain text, then acts on the first whose name
        // matches.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(sendIntent, 0);
        for (final ResolveInfo info : resInfo) {
            if (info.activityInfo.name.contains("facebook.katana")) {
                try {
                    final ComponentName componentName = new ComponentName(
                            info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    sendIntent.setComponent(componentName);
                    // This explicit class name replaces the component just set, so the intent
                    // targets ImplicitShareIntentHandler in com.facebook.katana.
                    sendIntent.setClassName("com.facebook.katana",
                            "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
                    contextRef.get().startActivity(sendIntent);
                    CrashReporter.log("FacebookShare", "shareIntent() " + AppHelper.intentToString(sendIntent));
                    return true;
                } catch (Exception e) {
                    CrashReporter.log("FacebookShare", "shareIntent() exception launching facebook share intent " + e.getMessage());
                    return false;
                }
            }
        }
        CrashReporter.log("FacebookShare", "shareIntent() facebook app not installed, no share intent");
        return false;
    }

    public class PendingShare {
        String message;
        Uri link;

        public PendingShare withMode(ShareDialog.Mode mode) {
            throw null;
        }
    }
}
