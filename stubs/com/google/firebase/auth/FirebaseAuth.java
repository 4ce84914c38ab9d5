// Stand-in for Firebase Auth (firebase-auth, not served). No network: nobody is signed in, and
// every sign-in, registration or password reset completes as failed.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return instance; }

    /**
     * Always null; Firebase gives the signed-in user.
     */
    public FirebaseUser getCurrentUser() { return null; }

    public void signOut() {}

    private static <T> Task<T> unavailable() {
        return Tasks.forException(new FirebaseException("Sign-in is not available in this build."));
    }

    /**
     * Ignores the credential; Firebase verifies it with its servers.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) { return unavailable(); }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) { return unavailable(); }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) { return unavailable(); }

    public Task<Void> sendPasswordResetEmail(String email) { return unavailable(); }
}
