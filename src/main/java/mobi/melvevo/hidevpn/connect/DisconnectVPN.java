/*
 * Binds to OpenVPNService in onCreate and waits for the binder before doing anything else, because
 * both the silent stop and the dialog need mService. Stopping marks the connected profile as
 * disconnected through ProfileManager, then tells the service's management interface to stop, then
 * finishes. Every path through the dialog also ends in finish, and onDestroy drops the binding
 * made in onCreate.
 */
package mobi.melvevo.hidevpn.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNService.LocalBinder;
import de.blinkt.openvpn.core.ProfileManager;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;

/**
 * Stops the VPN through the bound tunnel service. With the extra "silent_disconnect" it stops at
 * once, otherwise it asks first; either way the screen then closes.
 */
public class DisconnectVPN extends AppCompatActivity {

    public static final String EXTRA_SILENT_DISCONNECT = "silent_disconnect";

    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; stopVPN
     * dereferences it, so stopVPN must only be reached after binding.
     */
    protected OpenVPNService mService;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            // The choice is made here rather than in onCreate because mService only exists once
            // the binder has arrived.
            if (getIntent().getBooleanExtra(EXTRA_SILENT_DISCONNECT, false)) {
                stopVPN();
            } else {
                showDisconnectDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
        // through mConnection, not from this call.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void showDisconnectDialog() {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(R.string.disconnect_vpn_title)
                .setMessage(R.string.disconnect_vpn_message)
                .setPositiveButton(R.string.disconnect_vpn_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopVPN();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog counts as a cancel, not the negative
                    // button, so it needs its own finish or the activity would stay open with no
                    // dialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Reached from the binder callback or the positive button; both happen after binding, so
     * mService is set at that point.
     */
    private void stopVPN() {
        AppTracker.log(this, "Disconnect VPN");
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        mService.getManagement().stopVPN(false);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate, so the ServiceConnection is not left bound after
        // the activity is gone.
        unbindService(mConnection);
        super.onDestroy();
    }
}
