// Stand-in for Firebase Auth's GoogleAuthProvider (firebase-auth, not served).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /**
     * Ignores both tokens, unlike Firebase.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
