/*
 * Network helpers: a connectivity check on the active network, and two encrypted GET requests
 * built with RequestLink and sent through RequestStringGet. The VPN-server failure report ignores
 * its outcome. The rewarded-video request parses the reply into RewardObject, stores the first
 * reward detail on the application's UserManager and, for free-MB rewards, copies the traffic
 * totals into the user detail before refreshTraffic runs. The caller's listener is told of start,
 * failure and success, with success passed on only after this state work.
 */
package mobi.melvevo.hidevpn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.VPNApplication;

import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.database.reward.RewardData;
import mobi.melvevo.hidevpn.database.reward.RewardDetail;
import mobi.melvevo.hidevpn.database.reward.RewardObject;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.UserManager;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * True only when a ConnectivityManager exists and its active network is connected or
     * connecting; with no active network the result is false.
     */
    public static boolean isNetworkOk(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return false;
    }

    public static void reportVPNServerFail(Context context, @Nullable String ip) {
        // Without an address there is nothing to report, so no request is built or sent.
        if (ip == null) {
            return;
        }
        AppTracker.log(TAG, "report connect fail : " + ip);
        String country = Utils.getUserCountry(context);
        RequestLink request = new RequestLink(Links.getLinkReportVPNServer());
        request.put("country", country);
        request.put("ip", ip);
        // The callbacks are empty, so the report's result is never used.
        RequestStringGet.newRequest(request.buildEncrypt(), false, "report_vpn_server", new RequestListener() {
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
    }

    /**
     * Reports an earned ad reward to the server and applies the returned reward state. The
     * caller's listener hears about start and failure, and about success once the state is applied.
     */
    public static void rewardedVideo(RewardItem rewardItem, @Nullable RequestListener requestListener) {
        RequestLink requestLink = new RequestLink(Links.getLinkRewardedVideo());
        requestLink.put("type", rewardItem.getType());
        // getAmount returns an int, converted with String.valueOf so both parameters go in as
        // strings.
        requestLink.put("amount", String.valueOf(rewardItem.getAmount()));

        RequestStringGet.newRequest(requestLink.buildEncrypt(), false, "rewarded_video", new RequestListener() {
            @Override
            public void requestStart(String link) {
                if (requestListener != null) {
                    requestListener.requestStart(link);
                }
            }

            @Override
            public void requestSuccess(String link, String resultApi) {
                AppTracker.log(TAG, "Result : \n" + resultApi);
                try {
                    // Takes the first RewardData and its first RewardDetail; bad JSON or an empty
                    // list throws into the catch below, skipping every update after the step that
                    // failed.
                    RewardObject rewardObject = new Gson().fromJson(resultApi, RewardObject.class);
                    RewardData rewardData = rewardObject.getData().get(0);
                    RewardDetail rewardDetail = rewardData.getData().get(0);
                    UserManager userManager = VPNApplication.getInstance().getUserManager();
                    userManager.setRewardDetail(rewardDetail);
                    // Only REWARDED_TYPE_FREE_MB (1) replaces the free and used traffic totals
                    // with the server's values; REWARDED_TYPE_CODE (2) only stores the reward
                    // detail.
                    if (rewardDetail.getType() == Constants.REWARDED_TYPE_FREE_MB) {
                        //free mb increase
                        UserDetail userDetail = VPNApplication.getInstance().getUserManager().getUserDetail();
                        userDetail.setTotalFreeTraffic(rewardDetail.getTotalFreeTraffic());
                        userDetail.setTotalUse(rewardDetail.getTotalUse());
                        // Runs after both totals are set so the refresh sees the new pair.
                        userManager.refreshTraffic();
                    }
                } catch (Exception e) {
                    AppTracker.error(TAG, e);
                }
                // Called whether or not parsing succeeded.
                if (requestListener != null) {
                    requestListener.requestSuccess(link, resultApi);
                }
            }

            @Override
            public void requestFail(String link, VolleyError error) {
                if (requestListener != null) {
                    requestListener.requestFail(link, error);
                }
            }
        }).request();
    }
}
