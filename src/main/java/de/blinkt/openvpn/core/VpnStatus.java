package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.database.LocationObject;
import mobi.melvevo.hidevpn.notification.IdleNotification;
import mobi.melvevo.hidevpn.user.TrafficCount;

/**
 * Process-wide state of the VPN: the tunnel's connection level and byte counts, passed on to the
 * registered listeners, and the server locations loaded by MainActivity.
 */
public class VpnStatus {

    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    // Copy-on-write lists: a listener may add or remove listeners while being told.
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();

    private static String mLastState = "NOTCONNECTED";
    private static String mLastStateMessage = "";
    private static int mLastStateResId = R.string.state_not_connected;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** The tunnel's running totals at the last count; a new tunnel counts from zero again. */
    private static long mLastIn = 0;
    private static long mLastOut = 0;

    private static LocationObject mLocationObject;

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(mLastState, mLastStateMessage, mLastStateResId, mLastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    /**
     * Remembers the new state and tells the state listeners. Connecting and stopping also drive
     * the idle reminder service.
     */
    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        AppTracker.log(TAG, "State " + state + " " + level);
        mLastState = state;
        mLastStateMessage = msg;
        mLastStateResId = resId;
        mLastLevel = level;
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            mLastIn = 0;
            mLastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resId, level);
        }
        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            startIdleNotification(IdleNotification.ACTION_START_CONNECT_VPN);
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            startIdleNotification(IdleNotification.ACTION_STOP_CONNECT_VPN);
        }
    }

    private static void startIdleNotification(String action) {
        Context context = VPNApplication.getInstance();
        Intent intent = new Intent(context, IdleNotification.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Takes the tunnel's running totals (bytes in and out), adds the bytes since the last count to
     * the traffic used and tells the byte count listeners.
     */
    public static void updateByteCount(long in, long out) {
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        TrafficCount.addTraffic(diffIn + diffOut);
        TrafficCount.pushTrafficUsed(false);
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static boolean isVPNActive() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED
                || mLastLevel == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                || mLastLevel == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static void setLocation(LocationObject locationObject) {
        mLocationObject = locationObject;
    }

    public static LocationObject getLocationObject() {
        return mLocationObject;
    }

    /**
     * The location whose countryLong names the connected profile, or null when no VPN is active,
     * no locations are loaded or none matches.
     */
    public static LocationObject.LocationDetail getCurrentVPNConnected(Context context) {
        if (!isVPNActive() || mLocationObject == null) {
            return null;
        }
        VpnProfile profile = ProfileManager.getLastConnectedVpn();
        if (profile == null) {
            return null;
        }
        ArrayList<LocationObject.LocationDetail> list = mLocationObject.getData().get(0).getData();
        for (LocationObject.LocationDetail detail : list) {
            if (profile.getName().equals(detail.getCountryLong())) {
                return detail;
            }
        }
        return null;
    }

    public static void logError(int resId) {
        newLog(new LogItem(resId));
    }

    public static void logException(String context, Exception e) {
        newLog(new LogItem(context + ": " + e.getMessage()));
    }

    private static void newLog(LogItem logItem) {
        for (LogListener listener : logListeners) {
            listener.newLog(logItem);
        }
    }

    /**
     * Log lines are not kept between runs, so there is no cache to set up.
     */
    public static void initLogCache(File cacheDir) {
        AppTracker.log(TAG, "No log cache in " + cacheDir);
    }
}
