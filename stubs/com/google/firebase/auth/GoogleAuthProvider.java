/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: turns a Google ID token into a credential
 * (the access token is not needed).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
