/*
 * Base activity that runs Google sign-in, Firebase authentication and the user-data request for
 * subclasses. signInGoogle starts the Google sign-in screen; onActivityResult passes the account
 * to firebaseAuthWithGoogle, and handleUserInfo fetches a fresh ID token and hands it to
 * googleSignInCompleted. requestUserData posts that token to the server, and the RequestListener
 * callbacks parse the reply into update-alert fields and the UserManager's user detail.
 * isUserAuthenticating and isFetchingUserData are shared flags that stop duplicate flows and show
 * what is in progress. Results reach subclasses through onFetchUserDataCompleted,
 * onFetchUserDataFailed, onUserDataCleared and onAuthenticationFail.
 */
package mobi.melvevo.hidevpn.core;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.database.user.UserObject;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringPost;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.Constants;

public abstract class BaseActivity extends AppCompatActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		OnUserConnectionListener, RequestListener {

	private static final String TAG = "BaseActivity";
	/**
	 * Request code used to recognise the sign-in result in onActivityResult.
	 */
	private static final int RC_SIGN_IN = 6591;

	private FirebaseAuth mAuth;
	private GoogleApiClient mGoogleApiClient;

	protected UserManager userManager;
	/**
	 * Set when a sign-in or start-up check begins. Cleared on token success, on data success, on
	 * logout and on a token failure that cannot sign out; signInGoogle refuses to start while it
	 * is set.
	 */
	protected boolean isUserAuthenticating = false;
	protected boolean isFetchingUserData = false;
	protected boolean hasAlertUpdateApp = false;
	protected int stateEmergencyUpdateApp = 0; // 2 or 3 signals an app update alert
	protected String messageUpdateApp = null;
	protected String urlUpdateApp = null;
	private int appVersionCode;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		// Initialize Firebase Auth
		mAuth = FirebaseAuth.getInstance();
		userManager = VPNApplication.getInstance().getUserManager();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, appVersionCode stays 0.
			appVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ##########################################################################
	 * #####################     G O O G L E   L O G     #########################
	 * ##########################################################################
	 */

	public void signInGoogle() {
		// The flag guard stops a second tap from opening another sign-in screen while one is
		// pending.
		if (!isUserAuthenticating) {
			AppTracker.log(this, " App Login! ");
			isUserAuthenticating = true;
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}
	}

	public void signOutGoogle() {
		// When the client is not connected, nothing is signed out and no callback fires, so
		// isUserAuthenticating keeps its value.
		if (mGoogleApiClient.isConnected()) {

			mAuth.signOut();

			// Google sign out
			Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(@NonNull Status status) {
					// clear user local data
					userManager.setAuthenticatedData(null, null);
					// Passing a null user sends the flow through actionLogoutSuccess, which clears
					// the flag and calls onUserDataCleared.
					handleUserInfo(null, "Google sign-out success!");
				}
			});

			try {
				FirebaseAuth.getInstance().signOut();
			} catch (Exception e) {
				AppTracker.error(TAG, Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * ##########################################################################
	 * #######################     U S E R   D A T A     ########################
	 * ##########################################################################
	 */

	//-------------- REQUEST USER DATA - START -----------------------------
	protected void requestUserData(@Nullable String tokenID, @Nullable String jsonpurchasedata, @Nullable String promoCode) {

		AppTracker.log(TAG, "start fetching User Data");

		RequestLink parameter;
		parameter = new RequestLink(Links.getLinkUserData());

		// notifykeys and loginkeys are always sent, with a null token sent as an empty string.
		// Purchase data is added only when non-null, and the promo code only when non-empty.
		parameter.put("notifykeys", FirebaseInstanceId.getInstance().getToken());
		if (jsonpurchasedata != null) parameter.put("jsonpurchasedata", jsonpurchasedata);
		parameter.put("loginkeys", tokenID == null ? "" : tokenID);
		if (promoCode != null && !promoCode.isEmpty()) {
			parameter.put("promocode", promoCode);
		}

		// Passing this as the listener makes requestStart, requestSuccess and requestFail below
		// receive the request's progress.
		RequestStringPost
				.newRequest(parameter.buildEncrypt(), false, "fetch_user_data", this)
				.timeout(Constants.USER_REQUEST_TIMEOUT)
				.request();

	}

	@Override
	public void requestStart(String link) {
		isFetchingUserData = true;
		// User data is marked invalid for the whole time the request is in flight, and is set
		// valid again only in passUserData.
		userManager.setUserDataValid(false);
	}

	@Override
	public void requestSuccess(String link, String response) {
		isFetchingUserData = false;
		AppTracker.log(this, "User Data Login Success :\n" + response);

		UserObject object = null;
		try {
			object = new Gson().fromJson(response, UserObject.class);
		} catch (Exception e) {
			AppTracker.error(this, e);
		}
		// An empty body (null) or a malformed one fails the data, as code 1 does.
		if (object == null) {
			failUserData();
			return;
		}

		// The update-alert fields are set before the error switch, so code 3 both raises the
		// update alert and fails the data.
		checkUpdateApp(object);
		// Codes 0 and 2 carry usable data and 1 and 3 do not. Any other code matches no case, so
		// no callback fires and the data stays invalid from requestStart.
		switch (object.getError()) {
			case 0:
			case 2:
				// success data
				passUserData(object);
				break;
			case 1:
			case 3:
				// error data
				failUserData();
				break;
		}
	}

	private void failUserData() {
		// the server reported an error for the user data
		userManager.setUserDataValid(false);
		onFetchUserDataFailed("Client : user data error");
	}

	private void passUserData(UserObject userObject) {
		try {
			userManager.setUserDataValid(true);
			// Reads the first UserData in the response, then its first UserDetail. An empty list
			// throws and takes the failure path below.
			actionLoginAndFetchDataSuccess(userObject.getData().get(0).getData().get(0));
		} catch (Exception e) {
			AppTracker.error(this, e);
			userManager.setUserDataValid(false);
			onFetchUserDataFailed("Client : user data error");
		}
	}

	private void checkUpdateApp(UserObject userObject) {
		stateEmergencyUpdateApp = userObject.getError();
		// For example, error 2 sets hasAlertUpdateApp to true and still passes the data, while
		// error 0 clears the alert.
		hasAlertUpdateApp = stateEmergencyUpdateApp == Constants.NEED_UPDATE_APP_SHOULD || stateEmergencyUpdateApp == Constants.NEED_UPDATE_APP_MUST;
		urlUpdateApp = userObject.getUrlUpdate();
		messageUpdateApp = userObject.getMessage();
	}

	@Override
	public void requestFail(String link, VolleyError error) {
		isFetchingUserData = false;
		userManager.setUserDataValid(false);
		FirebaseCrash.report(error);
		onFetchUserDataFailed("Server : internet connection error");
	}
	//-------------- REQUEST USER DATA - END -----------------------------

	private void handleUserInfo(final FirebaseUser user, String status) {

		AppTracker.log(TAG, status == null ? "NULL " : status);
		if (user != null) {
			// Passing true asks Firebase for a fresh ID token instead of a cached one. On success
			// the user and token are stored before googleSignInCompleted runs; on failure the user
			// is signed out.
			user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
				@Override
				public void onComplete(@NonNull Task<GetTokenResult> task) {
					if (task.isSuccessful()) {
						String idToken = task.getResult().getToken();
						isUserAuthenticating = false;
						userManager.setAuthenticatedData(user, idToken);
						googleSignInCompleted(idToken);
					} else {
						onAuthenticationFail("Error get ID Token");
						// Without a connected client the sign-out below clears nothing, so the
						// flag is cleared here.
						if (!mGoogleApiClient.isConnected()) {
							isUserAuthenticating = false;
						}
						signOutGoogle();
					}
				}
			});
		} else {
			actionLogoutSuccess();
		}
	}

	private void actionLoginAndFetchDataSuccess(UserDetail detail) {
		AppTracker.log(TAG, "login success!");
		isUserAuthenticating = false;
		userManager.onFetchDataCompleted(detail);
		onFetchUserDataCompleted();
	}

	private void actionLogoutSuccess() {
		AppTracker.log(TAG, "logout success!");
		isUserAuthenticating = false;
		userManager.onClearAuthenicationUser();

		onUserDataCleared();
	}

	public void onStartUser() {
		// Check if user is signed in (non-null)
		FirebaseUser user = mAuth.getCurrentUser();
		// The flag is set before the check so a sign-in cannot start meanwhile. A signed-out user
		// (null) goes to actionLogoutSuccess, which clears it again.
		isUserAuthenticating = true;
		handleUserInfo(user, "onStart");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		// An unresolvable error has occurred and Google APIs (including Sign-In) will not
		// be available.
		AppTracker.log(TAG, "onConnectionFailed");
		onAuthenticationFail("on Connection Google Sign-In Failed");
		// Signing out afterwards resets the local user state, as long as the client is still
		// connected.
		signOutGoogle();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Google Handle
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			// A cancelled or failed sign-in, or a null result, is treated as a logout, so the user
			// state is cleared as well as reported.
			if (result != null && result.isSuccess()) {
				GoogleSignInAccount account = result.getSignInAccount();
				firebaseAuthWithGoogle(account);
			} else {
				onAuthenticationFail("Google : Sign-In failed");
				String message = "Google : Sign-In failed ";
				if (result != null)
					message += "(" + result.getStatus().getStatusMessage() + ")";
				handleUserInfo(null, message);
			}
		}
	}

	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
		AppTracker.log(TAG, "firebaseAuthWithGoogle:" + acct.getId());

		// Firebase accepts the Google ID token directly; the access-token argument is not needed
		// here and is null.
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, update UI with the signed-in user's information
							FirebaseUser user = mAuth.getCurrentUser();
							handleUserInfo(user, "signInWithCredential:success");
						} else {
							// Sign in failed, notify and clear the user state
							onAuthenticationFail("Google : firebase auth failed");
							handleUserInfo(null, "signInWithCredential:failure\n" + task.getException());
						}
					}
				});
	}
}
