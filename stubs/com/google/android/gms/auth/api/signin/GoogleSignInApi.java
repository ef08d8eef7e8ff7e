/*
 * Stand-in for Google Play services' Google sign-in API. There is no sign-in screen: the host
 * (whoever drives the app) plays it. It receives the intent of getSignInIntent (action
 * ACTION_SIGN_IN) and hands the activity's onActivityResult an intent whose extras carry the
 * chosen account under the GoogleSignInAccount.EXTRA_* keys (no intent: the user cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;

public class GoogleSignInApi {

    /**
     * Action of the sign-in screen's intent.
     */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Succeeds when the intent carries an account (its id and Google ID token at least); the
     * account is then known to Firebase sign-in by its ID token.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.CANCELED,
                    "sign-in cancelled: no result"), null);
        }
        String id = data.getStringExtra(GoogleSignInAccount.EXTRA_ID);
        String idToken = data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN);
        if (id == null || idToken == null) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.ERROR,
                    "sign-in result carries no account"), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, idToken,
                data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL),
                data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME));
        GoogleSignInAccount.register(account);
        return new GoogleSignInResult(Status.RESULT_SUCCESS, account);
    }

    /**
     * Signs out at once (the current Firebase user is cleared too); the pending result calls back
     * with a success status on the main looper.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        FirebaseAuth.getInstance().signOut();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
