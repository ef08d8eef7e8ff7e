/*
 * Stand-in for the in-app billing helper's IabBroadcastReceiver: tells its listener when the
 * store broadcasts that the user's purchases changed (action
 * com.android.vending.billing.PURCHASES_UPDATED, registered by the caller).
 */
package mobi.melvevo.hidevpn.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
