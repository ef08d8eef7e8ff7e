/*
 * Stand-in for the embedded VPN library's LogItem: one log line, a plain message or a string
 * resource with its format arguments, handed to VpnStatus's log listeners.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {

    private final String mMessage;
    private final int mResourceId;
    private final Object[] mArgs;

    public LogItem(String message) {
        mMessage = message;
        mResourceId = 0;
        mArgs = null;
    }

    public LogItem(int resourceId, Object... args) {
        mMessage = null;
        mResourceId = resourceId;
        mArgs = args;
    }

    public String getString(Context context) {
        if (mMessage != null) {
            return mMessage;
        }
        return context.getString(mResourceId, mArgs);
    }
}
