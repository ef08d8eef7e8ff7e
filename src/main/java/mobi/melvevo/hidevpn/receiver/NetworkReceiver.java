/*
 * Acts as an Android broadcast receiver, but both its constructor and onReceive do nothing with
 * any intent delivered to it.
 */
package mobi.melvevo.hidevpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

	public NetworkReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
