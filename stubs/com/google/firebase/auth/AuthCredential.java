/*
 * Stand-in for Firebase Auth's AuthCredential: here always a Google credential, carrying the
 * Google ID token of the account.
 */
package com.google.firebase.auth;

public class AuthCredential {

    private final String googleIdToken;

    AuthCredential(String googleIdToken) {
        this.googleIdToken = googleIdToken;
    }

    String getGoogleIdToken() {
        return googleIdToken;
    }
}
