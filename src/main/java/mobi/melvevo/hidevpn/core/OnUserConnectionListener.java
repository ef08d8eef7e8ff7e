/*
 * Callbacks for sign-in token, user data fetch outcome, data clearing and authentication failure.
 */
package mobi.melvevo.hidevpn.core;

public interface OnUserConnectionListener {

    void googleSignInCompleted(String token);

    void onFetchUserDataCompleted();

    void onFetchUserDataFailed(String error);

    void onUserDataCleared();

    void onAuthenticationFail(String error);
}
