/*
 * Keeps a running total of bytes used in shared preferences and reports that total to the server
 * for non-VIP users. addTraffic adds to the stored total. pushTrafficUsed sends it when forced or
 * when at least a minute has passed since the last recorded push, then stores the push time. The
 * same "traffic" key is overwritten by UserManager when user data is loaded.
 */
package mobi.melvevo.hidevpn.user;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;

public class TrafficCount {

    /**
     * 1024 * 1024 = 1,048,576 bytes per megabyte.
     */
    public static final long MEGABYTE_TO_BYTE = 1024*1024;
    /**
     * Minimum gap between unforced pushes: 60,000 ms.
     */
    private static final long DELAY_PUSH_TRAFFIC_USED = 60 * 1000L;
    public static final String TAG_LAST_TIME_PUSH_TRAFFIC_USED = "last_push_traffic_used";

    public static long getTraffic() {
        return VPNApplication.getInstance().getPreferences().getLong("traffic", 0);
    }

    public static long addTraffic(long add) {
        long lastTraffic = getTraffic();
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        // Example: a stored total of 5,000 plus add of 2,000 stores and returns 7,000.
        long currentTraffic = lastTraffic + add;
        editor.putLong("traffic", currentTraffic);
        editor.apply();
        return currentTraffic;
    }

    public static void trackerLastTimePushTrafficUsed() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong(TAG_LAST_TIME_PUSH_TRAFFIC_USED, System.currentTimeMillis());
        editor.apply();
    }

    public static boolean shouldPushTrafficUsed() {
        // Defaults to 0 when no push has been recorded, so the first check is always true.
        long lastTime = VPNApplication.getInstance().getPreferences().getLong(TrafficCount.TAG_LAST_TIME_PUSH_TRAFFIC_USED,0);
        // Example: last push at 100,000 ms and now 159,999 gives 59,999, so false; at 160,000 the
        // gap reaches 60,000 and it returns true.
        return System.currentTimeMillis() - lastTime >= DELAY_PUSH_TRAFFIC_USED;
    }

    public static void pushTrafficUsed(boolean forcePush) {
        final boolean isVip = VPNApplication.getInstance().getUserManager().isVip();
        // VIP users never push; for everyone else, forcePush skips the one-minute check.
        if(!isVip && (shouldPushTrafficUsed() || forcePush)) {
            RequestLink request = new RequestLink(Links.getLinkUserData());
            // Sends the whole stored total, not just the amount added since the last push.
            request.put("usedata", String.valueOf(getTraffic())).buildEncrypt();
            RequestStringGet.newRequest(request, false, "update_data", new RequestListener() {
                @Override
                public void requestStart(String link) {

                }

                @Override
                public void requestSuccess(String link, String response) {

                }

                @Override
                public void requestFail(String link, VolleyError error) {

                }
            }).request();
            AppTracker.log("Traffic Count", "Update data to server ");
            AppTracker.log("Traffic Count", "tracked last time!");
            // The push time is stored as soon as the request is started; the listener ignores the
            // outcome, so a failed request still restarts the one-minute gap.
            trackerLastTimePushTrafficUsed();
        }
    }
}
