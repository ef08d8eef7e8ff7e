/*
 * Holds the signed-in user's state in memory and persists per-device counters and flags in the
 * application's shared preferences. Authentication data arrives through setAuthenticatedData.
 * After that, onFetchDataCompleted stores the server's user detail, records a login session and
 * seeds the traffic values that TrafficCount keeps updating; onClearAuthenicationUser ends that
 * session. Notifications are fetched by loadListNotification, merged with the ids the user has
 * already seen, and counted as unread from the in-memory list. Most remaining methods read or
 * write a single preference key.
 */
package mobi.melvevo.hidevpn.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;
import java.util.List;

import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.database.notification.NotificationData;
import mobi.melvevo.hidevpn.database.notification.NotificationDetail;
import mobi.melvevo.hidevpn.database.notification.NotificationObject;
import mobi.melvevo.hidevpn.database.reward.RewardDetail;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;

public class UserManager {

    private static final String TAG = "UserManager";

    /**
     * These are values of the user detail's isvip field; isVip treats any value other than
     * USER_FREE as VIP.
     */
    public static final int USER_FREE = 0;
    public static final int USER_VIP_EXPIRE = 1;
    public static final int USER_VIP_SUBSCRIPTION = 2;

    /**
     * 100 MB = 104,857,600 bytes.
     */
    private static final long FREE_TRAFFIC_PER_SHARE = 100 * TrafficCount.MEGABYTE_TO_BYTE;
    /**
     * Default limit of 250 MB (262,144,000 bytes), used until a value is stored under
     * TAG_MAX_FREE_TRAFFIC.
     */
    private static final long MAX_FREE_TRAFFIC = 250 * TrafficCount.MEGABYTE_TO_BYTE;
    /**
     * Margin for isWarningTrafficLeft: the warning starts once usage is within 100 MB of the
     * limit.
     */
    private static final long WARNING_TRAFFIC_IN_CONNECTED = 100 * TrafficCount.MEGABYTE_TO_BYTE;

    private static final String TAG_MAX_FREE_TRAFFIC = "max_free_traffic";
    public static final String TAG_CURRENT_PROMO_CODE = "current_promo_code";
    public static final String TAG_SHOULD_SHOW_RATE_POPUP = "rate_popup";
    public static final String TAG_NEED_SHOW_TUTORIAL = "need_show_tutorial";
    public static final String TAG_LOGIN_SESSION_EXIST = "login_session";
    public static final String TAG_CONNECTED_TIME = "connected_time";
    public static final String TAG_LAST_VPN_CONNECTED = "last_vpn_connected";
    public static final String TAG_LAST_VPN_CONNECTED_COUNTRY_LONG = "last_vpn_connected_country";
    public static final String TAG_IDLE_TIME_USE_VPN = "idle_time_use_vpn";
    public static final String TAG_NOTIFICATION_IDLE = "notification_idle";
    public static final String TAG_SEEN_NOTIFICATION = "seen_notifications";
    public static final String TAG_SEEN_REWARDED_VIDEO = "seen_rewarded_video";
    public static final String TAG_LAST_USER_DATA_VALID_TIME = "last_valid_user";
    public static final String TAG_AUTO_CONNECT_WHEN_START = "connect_when_app_start";
    public static final String TAG_AUTO_CONNECT_WHEN_DEVICE_BOOT = "connect_when_boot_completed";

    private UserDetail userDetail;
    private RewardDetail rewardDetail;
    /**
     * Created lazily by getListNotifications and replaced whole by updateListNotification.
     */
    private List<NotificationDetail> listNotifications;

    private String userIdToken;
    private String userName;
    private String userEmail;
    private Uri userPhoto;
    /**
     * Becomes true only when onFetchDataCompleted runs while authenticated;
     * onClearAuthenicationUser sets it back to false.
     */
    private boolean isLogin = false;
    private boolean isAuthenticated = false;
    private boolean isUserDataValid = false;
    private boolean isFetchingNotifications = false;
    /**
     * Set once a notification response has arrived; until then getTotalUnReadNotifications reports
     * zero.
     */
    private boolean isNotificationsDataValid = false;

    public boolean isVip() {
        // With no user detail loaded, the user is treated as free.
        return userDetail != null && userDetail.getIsvip() != USER_FREE;
    }

    public int getVipType() {
        return userDetail == null ? USER_FREE : userDetail.getIsvip();
    }

    public void setUserDetail(UserDetail detail) {
        this.userDetail = detail;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public RewardDetail getRewardDetail() {
        return rewardDetail;
    }

    public void setRewardDetail(final RewardDetail rewardDetail) {
        this.rewardDetail = rewardDetail;
    }

    public String getLastConnectedLocation() {
        // Both location keys default to an empty string until a location has been stored.
        return VPNApplication.getInstance().getPreferences().getString(UserManager.TAG_LAST_VPN_CONNECTED, "");
    }

    public String getLastVpnConnectedCountryLong() {
        return VPNApplication.getInstance().getPreferences().getString(UserManager.TAG_LAST_VPN_CONNECTED_COUNTRY_LONG, "");
    }

    public void setLastConnectedLocation(String countryShort, String countryLong) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putString(TAG_LAST_VPN_CONNECTED, countryShort);
        editor.putString(TAG_LAST_VPN_CONNECTED_COUNTRY_LONG, countryLong);
        editor.apply();
    }

    public long getMaxFreeTraffic() {
        return VPNApplication.getInstance().getPreferences().getLong(TAG_MAX_FREE_TRAFFIC, MAX_FREE_TRAFFIC);
    }

    public void setMaxFreeTraffic(long maxFreeTraffic) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong(TAG_MAX_FREE_TRAFFIC, maxFreeTraffic);
        editor.apply();
    }

    public String getCurrentPromoCode() {
        // null when no promo code has been stored.
        return VPNApplication.getInstance().getPreferences().getString(TAG_CURRENT_PROMO_CODE, null);
    }

    public void setCurrentPromoCode(@Nullable String promocode) {
        SharedPreferences preference = VPNApplication.getInstance().getPreferences();
        // Under SharedPreferences rules, putting a null string removes the key.
        preference.edit().putString(TAG_CURRENT_PROMO_CODE, promocode).apply();
    }

    /**
     * Overwrites the local usage total and limit with the given values, replacing whatever
     * TrafficCount has accumulated.
     */
    private void initTraffic(long trafficUse, long totalFreeTraffic) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong("traffic", trafficUse);
        editor.putLong(TAG_MAX_FREE_TRAFFIC, totalFreeTraffic);
        editor.apply();
    }

    /**
     * Requires userDetail to be set; with none loaded it throws NullPointerException.
     */
    public void refreshTraffic() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putLong("traffic", userDetail.getTotalUse());
        editor.putLong(TAG_MAX_FREE_TRAFFIC, userDetail.getTotalFreeTraffic());
        editor.apply();
    }

    public synchronized String getUserIdToken() {
        return userIdToken;
    }

    public String getUserName() {
        return userName;
    }

    public Uri getUserPhoto() {
        return userPhoto;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Counts as authenticated only when both the user and the token are non-null; if either is
     * null, every profile field is cleared.
     */
    public void setAuthenticatedData(@Nullable FirebaseUser user, @Nullable String idToken) {
        if (user != null && idToken != null) {
            isAuthenticated = true;
            userEmail = user.getEmail();
            userName = user.getDisplayName();
            userPhoto = user.getPhotoUrl();
            userIdToken = idToken;
        } else {
            isAuthenticated = false;
            userEmail = null;
            userName = null;
            userPhoto = null;
            userIdToken = null;
        }
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setUserDataValid(boolean userDataValid) {
        isUserDataValid = userDataValid;
    }

    public boolean isUserDataValid() {
        return isUserDataValid;
    }

    public long getLastUserDataValidTime() {
        // -1 means no successful fetch has been recorded.
        return VPNApplication.getInstance().getPreferences().getLong(TAG_LAST_USER_DATA_VALID_TIME, -1);
    }

    /**
     * Has to run after setAuthenticatedData, because the login session flag depends on
     * isAuthenticated at this moment; userDetail must be non-null.
     */
    public void onFetchDataCompleted(UserDetail userDetail) {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        if (isAuthenticated) {
            isLogin = true;
            editor.putBoolean(TAG_LOGIN_SESSION_EXIST, true);
        } else {
            isLogin = false;
        }
        this.userDetail = userDetail;
        // initTraffic applies through its own editor, separately from the one used in this method.
        initTraffic(userDetail.getTotalUse(), userDetail.getTotalFreeTraffic());
        // Records when valid data was last received; getLastUserDataValidTime reads it back.
        editor.putLong(TAG_LAST_USER_DATA_VALID_TIME, System.currentTimeMillis());
        editor.apply();
    }

    public void onClearAuthenicationUser() {
        isLogin = false;
        userName = null;
        userEmail = null;
        userPhoto = null;
        userIdToken = null;
        SharedPreferences preferences = VPNApplication.getInstance().getPreferences();
        // The VIP downgrade and the key removal happen only when a login session was recorded, so
        // a user who never signed in keeps their detail unchanged.
        if (userDetail != null && preferences.getBoolean(TAG_LOGIN_SESSION_EXIST, false)) {
            userDetail.setIsvip(USER_FREE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(TAG_LOGIN_SESSION_EXIST);
            editor.remove(TAG_LAST_USER_DATA_VALID_TIME);
            editor.apply();
        }
    }

    public boolean needToShowTutorial() {
        // Defaults to true, so the tutorial shows until disableShowTutorial is called.
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_NEED_SHOW_TUTORIAL, true);
    }

    public void disableShowTutorial() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(TAG_NEED_SHOW_TUTORIAL, false);
        editor.apply();
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void addConnectedTime() {
        SharedPreferences preferences = VPNApplication.getInstance().getPreferences();
        // The stored connection count starts from 0 and goes up by one per call.
        int connectedTime = preferences.getInt(TAG_CONNECTED_TIME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(TAG_CONNECTED_TIME, connectedTime + 1);
        editor.apply();
    }

    public int getConnectedTime() {
        return VPNApplication.getInstance().getPreferences().getInt(TAG_CONNECTED_TIME, 0);
    }

    public boolean isWarningTrafficLeft() {
        // Example with the 250 MB limit: 160 MB used + 100 MB = 260 MB ≥ 250 MB, so a free user is
        // warned; at 140 MB the sum is 240 MB and there is no warning. VIP users are never warned,
        // and no loaded detail counts as free.
        return TrafficCount.getTraffic() + WARNING_TRAFFIC_IN_CONNECTED >= getMaxFreeTraffic()
                && (userDetail == null || userDetail.getIsvip() == UserManager.USER_FREE);
    }

    public void disableRatePopup() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(UserManager.TAG_SHOULD_SHOW_RATE_POPUP, false);
        editor.apply();
    }

    public boolean shouldShowRatePopup() {
        // True only while the popup hasn't been disabled and at least three connections have been
        // recorded.
        return VPNApplication.getInstance().getPreferences().getBoolean(TAG_SHOULD_SHOW_RATE_POPUP, true) && getConnectedTime() >= 3;
    }

    /**
     * Returns the new count: with 2 stored, it writes and returns 3.
     */
    public int addIdleTimeConnectVPN() {
        int time = getIdleTimeConnectVPN();
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putInt(TAG_IDLE_TIME_USE_VPN, time + 1);
        editor.apply();
        return time + 1;
    }

    public void removeIdleTimeConnectVPN() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putInt(TAG_IDLE_TIME_USE_VPN, 0);
        editor.apply();
    }

    public int getIdleTimeConnectVPN() {
        return VPNApplication.getInstance().getPreferences().getInt(UserManager.TAG_IDLE_TIME_USE_VPN, 0);
    }

    public List<NotificationDetail> getListNotifications() {
        if (listNotifications == null) {
            listNotifications = new ArrayList<>();
        }
        return listNotifications;
    }

    public List<Integer> getListSeenNotification() {
        // Stored as comma-separated ids; for example "3,7," parses to [3, 7], and the empty piece
        // after the final comma is skipped.
        String seenNotificationsString = VPNApplication.getInstance().getPreferences().getString(TAG_SEEN_NOTIFICATION, "");
        List<Integer> listSeenNotifications = new ArrayList<>();
        try {
            String[] listSeenNotificationString = seenNotificationsString.split(",");
            for (String idString : listSeenNotificationString) {
                if (idString != null && !idString.isEmpty()) {
                    listSeenNotifications.add(Integer.valueOf(idString));
                }
            }
        } catch (Exception e) {
            AppTracker.error(TAG, e);
        }
        return listSeenNotifications;
    }

    public void updateListNotification(List<NotificationDetail> newListNotifications) {
        if (newListNotifications != null) {
            List<Integer> listSeenNotifications = getListSeenNotification();
            // Marks each new notification whose id was seen before; the inner break stops at the
            // first match for each id.
            for (Integer id : listSeenNotifications) {
                for (NotificationDetail notifyDetail : newListNotifications) {
                    if (notifyDetail.getId() == id) {
                        notifyDetail.setSeen(true);
                        break;
                    }
                }
            }
            // A null argument leaves the current list untouched.
            this.listNotifications = newListNotifications;
        }
    }

    public boolean addSeenNotification(NotificationDetail notifyDetail) {
        // An already-seen notification changes nothing, and the method returns false.
        if (!notifyDetail.isSeen()) {
            notifyDetail.setSeen(true);
            StringBuilder str = new StringBuilder();
            // The stored string is rebuilt from the in-memory list, so it holds only ids of seen
            // notifications in that list; notifyDetail is saved only if it belongs to that list.
            for (NotificationDetail item : getListNotifications()) {
                if (item.isSeen()) {
                    str.append(item.getId()).append(",");
                }
            }
            AppTracker.log(TAG, "Notification List : " + str.toString());
            VPNApplication.getInstance().getPreferences().edit().putString(TAG_SEEN_NOTIFICATION, str.toString()).apply();
            return true;
        }
        return false;
    }

    public boolean isFetchingNotifications() {
        return isFetchingNotifications;
    }

    public int getTotalUnReadNotifications() {
        int count = 0;
        // Stays zero until the first notification response arrives.
        if (isNotificationsDataValid) {
            for (NotificationDetail item : getListNotifications()) {
                if (!item.isSeen()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean shouldShowRewardedVideo() {
        // Rewarded videos are enabled only when videoview is exactly 1; with no loaded detail this
        // is false.
        return userDetail != null ? userDetail.getVideoview() == 1 : false;
    }

    public static boolean showShowTipRewardedVideo() {
        // True until disableShowTipRewardedVideo has stored the seen flag.
        return !VPNApplication.getInstance().getPreferences().getBoolean(UserManager.TAG_SEEN_REWARDED_VIDEO, false);
    }

    public static void disableShowTipRewardedVideo() {
        SharedPreferences.Editor editor = VPNApplication.getInstance().getPreferences().edit();
        editor.putBoolean(UserManager.TAG_SEEN_REWARDED_VIDEO, true);
        editor.apply();
    }

    public void loadListNotification(Context context, @Nullable final RequestListener mRequestListener) {
        RequestLink request = new RequestLink(Links.getLinkNotifications());
        // The wrapper updates the fetching flags first, then forwards the start, success and
        // failure events to the optional caller listener.
        RequestStringGet.newRequest(request.buildEncrypt(), false, "fetch_notification", new RequestListener() {
            @Override
            public void requestStart(String link) {
                isFetchingNotifications = true;
                if (mRequestListener != null) {
                    mRequestListener.requestStart(link);
                }
            }

            @Override
            public void requestSuccess(String link, String response) {
                isFetchingNotifications = false;
                // Set before parsing, so a parse failure still leaves the flag true and the
                // previous list in place.
                isNotificationsDataValid = true;
                AppTracker.log(UserManager.TAG, response);
                try {
                    NotificationObject object = new Gson().fromJson(response, NotificationObject.class);
                    // Only the first data block is used; an empty or missing one throws, is
                    // logged, and the caller is told of a failure instead.
                    updateListNotification(object.getData().get(0).getData());
                    if (mRequestListener != null) {
                        mRequestListener.requestSuccess(link, response);
                    }
                } catch (Exception e) {
                    AppTracker.error(TAG, e);
                    if (mRequestListener != null) {
                        mRequestListener.requestFail(link, new VolleyError(e));
                    }
                }
            }

            @Override
            public void requestFail(String link, VolleyError error) {
                // A failed fetch leaves isNotificationsDataValid as it was.
                isFetchingNotifications = false;
                if (mRequestListener != null) {
                    mRequestListener.requestFail(link, error);
                }
            }
        }).request();
    }
}
