/*
 * Shared constants: a request success code, timeouts, app-update levels, an ad timeout and the
 * reward types that reward replies are compared against.
 */
package mobi.melvevo.hidevpn.util;

public class Constants {

    public static final String APP_PACKAGE_NAME = "mobi.melvevo.hidevpn";
    public static final int REQUEST_SUCCESS = 0;
    public static final int USER_REQUEST_TIMEOUT = 30000;
    public static final int VPN_SERVER_TIMEOUT = 30000;
    public static final int REMOTE_CONFIG_TIMEOUT = 600;
    /**
     * Update levels rise with urgency: 0 none, 1 unknown, 2 should, 3 must.
     */
    public static final int NEED_UPDATE_APP_NONE = 0;
    public static final int NEED_UPDATE_APP_DONT_KNOW = 1;
    public static final int NEED_UPDATE_APP_SHOULD = 2;
    public static final int NEED_UPDATE_APP_MUST = 3;
    public static final int AD_TIME_OUT = 10000;

    //rewarded video params
    public static final int REWARDED_TYPE_FREE_MB = 1;
    public static final int REWARDED_TYPE_CODE = 2;
}
