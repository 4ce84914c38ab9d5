// Stand-in for Firebase Auth's FacebookAuthProvider (firebase-auth, not served).
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /**
     * Ignores the token, unlike Firebase.
     */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential();
    }
}
