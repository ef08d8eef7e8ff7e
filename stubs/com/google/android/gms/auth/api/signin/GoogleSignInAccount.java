/*
 * Stand-in for Google Play services' GoogleSignInAccount: the Google account the sign-in screen
 * returned. The host puts the account in the result intent's extras under the EXTRA_* keys.
 * Accounts that signed in are kept for the process by ID token, so that the Firebase auth
 * stand-in can tell whose token a credential carries.
 */
package com.google.android.gms.auth.api.signin;

import java.util.HashMap;
import java.util.Map;

public class GoogleSignInAccount {

    /** Result intent extra: the account id (required). */
    public static final String EXTRA_ID = "standin.signin.ID";
    /** Result intent extra: the Google ID token (required). */
    public static final String EXTRA_ID_TOKEN = "standin.signin.ID_TOKEN";
    /** Result intent extra: the email address. */
    public static final String EXTRA_EMAIL = "standin.signin.EMAIL";
    /** Result intent extra: the display name. */
    public static final String EXTRA_DISPLAY_NAME = "standin.signin.DISPLAY_NAME";

    private static final Map<String, GoogleSignInAccount> signedInByIdToken =
            new HashMap<String, GoogleSignInAccount>();

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    static synchronized void register(GoogleSignInAccount account) {
        signedInByIdToken.put(account.idToken, account);
    }

    /**
     * The account that signed in with this Google ID token in this process, or null.
     */
    public static synchronized GoogleSignInAccount findByIdToken(String idToken) {
        return signedInByIdToken.get(idToken);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
