// Stand-in for Firebase Auth's AuthCredential (firebase-auth, not served).
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {}
}
