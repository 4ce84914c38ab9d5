// Stand-in for Firebase Auth's FirebaseUser (firebase-auth, not served). The stand-in FirebaseAuth
// never signs anyone in, so no instance exists at run time.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.List;

public abstract class FirebaseUser implements UserInfo {
    public abstract List<? extends UserInfo> getProviderData();

    public abstract Task<Void> reload();
}
