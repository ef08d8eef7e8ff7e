/*
 * Stand-in for Firebase Auth: one instance per process holding the current user. A Google
 * credential signs in the account that the stand-in Google sign-in returned for its ID token;
 * an unknown token fails. Nothing is kept across processes.
 */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * A completed task (listeners run on the main looper).
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
        GoogleSignInAccount account = GoogleSignInAccount.findByIdToken(credential.getGoogleIdToken());
        if (account == null) {
            source.setException(new FirebaseException("unknown Google ID token"));
        } else {
            currentUser = new FirebaseUser(account.getId(), account.getEmail(), account.getDisplayName());
            source.setResult(new AuthResult(currentUser));
        }
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
