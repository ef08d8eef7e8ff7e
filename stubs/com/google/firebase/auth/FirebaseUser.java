/*
 * Stand-in for Firebase Auth's FirebaseUser: the signed-in user, made from the Google account
 * (its uid is the Google account id). Its ID token is not signed: it has the form
 * "standin|<uid>|<email>|<displayName>", which the server stand-in reads.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * No photo in the stand-in: null.
     */
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * A completed task (listeners run on the main looper); every call makes the same token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<GetTokenResult>();
        source.setResult(new GetTokenResult("standin|" + uid + "|" + email + "|" + displayName));
        return source.getTask();
    }
}
