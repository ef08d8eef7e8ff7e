/*
 * Stand-in for the embedded VPN library's OpenVPNService. The tunnel itself (a device) is not
 * built: starting the service with a profile makes it the connected profile and reports
 * CONNECTING then CONNECTED through VpnStatus; stopping reports NOTCONNECTED. No packets flow:
 * whoever plays the tunnel feeds byte counts to VpnStatus.updateByteCount.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

import mobi.melvevo.hidevpn.R;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    /** Extra of the start intent: the UUID string of the profile to connect. */
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final IBinder mBinder = new LocalBinder();
    private final Management mManagement = new Management();

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** Controls the running tunnel. */
    public class Management {
        /**
         * Reports NOTCONNECTED, clears the connected profile and stops the service.
         * replaceConnection: another profile is about to start; the stand-in stops alike.
         */
        public void stopVPN(boolean replaceConnection) {
            ProfileManager.setConntectedVpnProfileDisconnected(OpenVPNService.this);
            VpnStatus.updateStateString("NOTCONNECTED", "", R.string.state_not_connected,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    public Management getManagement() {
        return mManagement;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.getInstance(this)
                .get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        ProfileManager.setConnectedVpnProfile(profile);
        // Posted in order on the main looper; a stop in between (the profile is no longer the
        // connected one) silences what is left.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (profile == ProfileManager.getLastConnectedVpn()) {
                    VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                            VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (profile == ProfileManager.getLastConnectedVpn()) {
                    VpnStatus.updateStateString("CONNECTED", "", R.string.state_connected,
                            VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                }
            }
        });
        return START_NOT_STICKY;
    }
}
