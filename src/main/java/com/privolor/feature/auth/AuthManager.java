/*
 * App-wide account helpers over Firebase Auth and the Realtime Database, reached through a single
 * instance created on first use. Each method looks up the current Firebase user when it is called
 * rather than caching it. Every database write targets the node "wallpapers/<uid>" and is skipped
 * when no user is signed in. uploadWallpapers replaces that node wholesale, uploadUserData merges
 * into it, and resetAccount deletes it.
 */
package com.privolor.feature.auth;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.FirebaseDatabase;
import java.util.Map;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

public final class AuthManager {

    /**
     * Root path of the per-user nodes; each user's data sits under its uid child.
     */
    private static String collectionPath = "wallpapers";

    private static AuthManager instance;

    /**
     * Asks Firebase to refresh the signed-in user's profile; the completion value is evaluated and
     * dropped, so callers do not learn whether the refresh succeeded.
     */
    private void reloadUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (null == user) {
            return;
        }

        user.reload().addOnCompleteListener(task -> task.isSuccessful());
    }

    private void clearRemoteData() {
        String uid = getUserId();
        if (null == uid) {
            return;
        }
        // Writing null deletes the node and everything under it in the Realtime Database.
        FirebaseDatabase.getInstance().getReference(collectionPath).child(uid).setValue(null);
    }

    public static AuthManager getInstance() {
        if (null == instance) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * The loop keeps the uid of the last provider entry whose id is "facebook.com". If one is
     * found, that uid fills the Facebook photo template; otherwise the Firebase profile photo URL
     * is returned, or null if there is none. A null user also gives null.
     */
    public String getAvatarUrl(Context context, FirebaseUser user) {
        if (user != null) {
            String userName = "";

            for (UserInfo userInfo : user.getProviderData()) {
                // Id of the provider (ex: facebook.com)
                if ("facebook.com".equals(userInfo.getProviderId())) {
                    userName = userInfo.getUid();
                }
            }

            // Still empty here means no Facebook entry was found, or its uid was empty.
            if (userName.equals("")) {
                // No Facebook provider found
                return null != user.getPhotoUrl() ? user.getPhotoUrl().toString() : null;
            } else {
                // Facebook picture
                return context.getString(R.string.fb_photo_url_template, userName);
            }
        }
        return null;
    }

    public FirebaseUser getCurrentUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        return user;
    }

    public String getUserId() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (null == user) {
            return null;
        }
        String name = user.getUid();
        return name;
    }

    public boolean isSignedIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        return user != null;
    }

    /**
     * Signs out of Firebase, Google and Facebook. The Google client is built with the same options
     * as the sign-in screen's client, and its sign-out runs asynchronously with an empty
     * completion listener.
     */
    public void signOut2(Context context) {
        FirebaseAuth.getInstance().signOut();
        final GoogleSignInClient googleSignInClient2 = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.google_cloud_web_client_id)).requestEmail().build());
        googleSignInClient2.signOut().addOnCompleteListener(task -> {
        });
        LoginManager.getInstance().logOut();
    }

    /**
     * Deletes this user's remote node, then refreshes the user; both calls are asynchronous and
     * neither waits for the other.
     */
    public void resetAccount() {
        clearRemoteData();
        reloadUser();
    }

    /**
     * Uploads the installed wallpapers as a list of attribute records, replacing the user's whole
     * node, including children merged in by uploadUserData. Wallpapers whose shortName yields no
     * attributes are left out. With checkIfEmpty true and nothing installed, nothing is written
     * and the remote copy stays as it was; with false, the node is overwritten with the empty
     * list.
     */
    public void uploadWallpapers(boolean checkIfEmpty) {
        String uid = getUserId();
        if (null == uid) {
            return;
        }
        // Copied into a new list so the loop below works on a snapshot of the repository's list.
        List<LiveWallpaper> wallpapers = new ArrayList<>(InstalledWallpaperRepository.getInstance().getInstalledWallpapers());
        if (checkIfEmpty && wallpapers.isEmpty()) {
            return;
        }

        List<AppAttrib> appAttribs = new ArrayList<>();
        for (LiveWallpaper wp : wallpapers) {
            AppAttrib appAttrib = ReadTopNewJson.getThemeAllSources(-1, wp.shortName);
            if (appAttrib != null) {
                appAttribs.add(appAttrib);
            }
        }
        FirebaseDatabase.getInstance().getReference(collectionPath).child(uid).setValue(appAttribs);
    }

    /**
     * Merges the given children into this user's node. Nothing is written when no user is signed in.
     */
    public void uploadUserData(Map<String, Object> data) {
        String uid = getUserId();
        if (null == uid) {
            return;
        }
        FirebaseDatabase.getInstance().getReference(collectionPath).child(uid).updateChildren(data);
    }

}
