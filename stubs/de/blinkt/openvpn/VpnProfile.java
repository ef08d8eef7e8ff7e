/*
 * Stand-in for the embedded VPN library's VpnProfile: one tunnel profile, as read from an OpenVPN
 * config by ConfigParser and kept by ProfileManager (stored with Gson; the transient passwords are
 * never stored).
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import mobi.melvevo.hidevpn.R;

public class VpnProfile {

    private UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mUsername;
    public String mPassword;
    /** Entered for this connection only, not saved. */
    public transient String mTransientPW;
    public transient String mTransientPCKS12PW;

    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
    /** The config has auth-user-pass: a username and a password are needed to connect. */
    public boolean mAuthUserPass;

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns R.string.password while auth-user-pass lacks a username or a password, else 0.
     * With ignoreTransient a password entered only for this connection does not count.
     */
    public int needUserPWInput(boolean ignoreTransient) {
        boolean hasPassword = !TextUtils.isEmpty(mPassword)
                || (!ignoreTransient && !TextUtils.isEmpty(mTransientPW));
        if (mAuthUserPass && (TextUtils.isEmpty(mUsername) || !hasPassword)) {
            return R.string.password;
        }
        return 0;
    }

    /**
     * Returns R.string.no_error_found, or the string that says what is wrong with the profile.
     */
    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName)) {
            return R.string.no_remote_defined;
        }
        if (mServerPort < 1 || mServerPort > 65535) {
            return R.string.invalid_port;
        }
        return R.string.no_error_found;
    }
}
