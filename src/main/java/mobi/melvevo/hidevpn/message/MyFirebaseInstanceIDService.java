/*
 * Reacts to changes of the Firebase instance ID token by reading the current token, logging it and
 * passing it to sendRegistrationToServer.
 */
package mobi.melvevo.hidevpn.message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.melvevo.hidevpn.core.AppTracker;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Get updated Instance ID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Runs when the token is first issued and on every later refresh.
        AppTracker.log(this,"Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

    }
}
