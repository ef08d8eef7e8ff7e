/*
 * Stand-in for the embedded VPN library's ProfileManager: keeps the VPN profiles of this process,
 * stores them in SharedPreferences (as Gson JSON, one entry per profile plus the list of their
 * UUIDs) and remembers the profile the tunnel service connected last.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILE_LIST = "vpnlist";
    private static final String KEY_PROFILE_PREFIX = "vpnprofile_";

    private static ProfileManager instance;
    /** Set by OpenVPNService when it connects a profile; null once disconnected. */
    private static VpnProfile mLastConnectedVpn;

    /** Profiles by UUID string. */
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();
    private final Gson gson = new Gson();

    private ProfileManager(Context context) {
        SharedPreferences prefs = getPreferences(context);
        Set<String> uuids = prefs.getStringSet(KEY_PROFILE_LIST, new HashSet<String>());
        for (String uuid : uuids) {
            String json = prefs.getString(KEY_PROFILE_PREFIX + uuid, null);
            if (json != null) {
                profiles.put(uuid, gson.fromJson(json, VpnProfile.class));
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        getPreferences(context).edit().remove(KEY_PROFILE_PREFIX + profile.getUUIDString()).apply();
        saveProfileList(context);
    }

    /** The profile with this UUID string, or null. */
    public VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.getName())) {
                return profile;
            }
        }
        return null;
    }

    public void saveProfile(Context context, VpnProfile profile) {
        getPreferences(context).edit()
                .putString(KEY_PROFILE_PREFIX + profile.getUUIDString(), gson.toJson(profile)).apply();
    }

    public void saveProfileList(Context context) {
        getPreferences(context).edit()
                .putStringSet(KEY_PROFILE_LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn;
    }

    /** Called by OpenVPNService when it connects a profile. */
    static void setConnectedVpnProfile(VpnProfile profile) {
        mLastConnectedVpn = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mLastConnectedVpn = null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
