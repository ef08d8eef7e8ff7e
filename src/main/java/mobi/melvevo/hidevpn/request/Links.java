/*
 * Builds the server endpoint URLs that the request classes use. The host is read once, when the
 * class loads, from the hidevpn.domain system property, with a fixed fallback. The login, list and
 * profile links pick a path tree by build flavor. The notification, feedback, referer, promotion,
 * report and reward links always use the normal domain.
 */
package mobi.melvevo.hidevpn.request;

import mobi.melvevo.hidevpn.BuildConfig;

public class Links {
    // The system property hidevpn.domain points the app at another server, e.g. a local stand-in.
    private static final String DOMAIN_NORMAL = System.getProperty("hidevpn.domain", "http://203.0.113.10");
    /**
     * Reads the same property and fallback as DOMAIN_NORMAL, so the pro links only differ from the
     * normal links by path.
     */
    private static final String DOMAIN_PRO = System.getProperty("hidevpn.domain", "http://203.0.113.10");

    public static String getLinkUserData() {
        // Any flavor other than exactly "normal" takes the hidepro path. The trailing question
        // mark lets a caller append a query string directly.
        if (BuildConfig.FLAVOR.equals("normal")) {
            return DOMAIN_NORMAL + "/manage/api/login.htm?";
        } else {
            return DOMAIN_PRO + "/hidepro/api/login.htm?";
        }
    }

    public static String getLinkListLocation() {
        if (BuildConfig.FLAVOR.equals("normal")) {
            // Unlike the login and profile links, this one has no trailing question mark, so a
            // query appended to it must supply its own separator.
            return DOMAIN_NORMAL + "/manage/api/list.htm";
        } else {
            return DOMAIN_PRO + "/hidepro/api/list.htm";
        }
    }

    public static String getLinkProfile() {
        if (BuildConfig.FLAVOR.equals("normal")) {
            return DOMAIN_NORMAL + "/manage/api/get.htm?";
        } else {
            return DOMAIN_PRO + "/hidepro/api/get.htm?";
        }
    }

    public static String getLinkNotifications() {
        return DOMAIN_NORMAL + "/vpn/api/v1/notify?";
    }

    public static String getLinkFeedback() {
        return DOMAIN_NORMAL + "/vpn/api/v1/feedback?";
    }

    public static String getLinkReferer() {
        return DOMAIN_NORMAL + "/vpn/api/v1/referer?";
    }

    public static String getLinkRequestSaleCode() {
        return DOMAIN_NORMAL + "/vpn/api/v1/promotion?";
    }

    public static String getLinkReportVPNServer() {
        return DOMAIN_NORMAL + "/vpn/api/v1/reportserver?";
    }

    public static String getLinkRewardedVideo() {
        return DOMAIN_NORMAL + "/vpn/api/v1/reward?";
    }
}
