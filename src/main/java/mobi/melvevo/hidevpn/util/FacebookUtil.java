/*
 * Facebook helpers that pick an app deep link or a web link for the page, read the SIM country
 * while building a referral link from the app UUID, and log SHA-1 hashes of the app's signing
 * certificates. Each method stands alone and none keeps state between calls.
 */
package mobi.melvevo.hidevpn.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import de.blinkt.openvpn.core.VPNApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mobi.melvevo.hidevpn.core.AppTracker;

public class FacebookUtil {
    public static String FACEBOOK_URL = "https://www.facebook.com/examplepage/";
    public static String FACEBOOK_PAGE_ID = "FACEBOOK_PAGE_ID";

    public static String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // throws when the Facebook app is not installed; the lookup serves only as an
            // installed check.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return "fb://page/" + FACEBOOK_PAGE_ID;
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }


    /**
     * Any exception from the telephony lookup is logged through AppTracker rather than thrown to
     * the caller.
     */
    public static void inviteFriend(Activity activity) {
        String userId = VPNApplication.getUUID();
        String url = "https://fb.me/APP_LINK_ID?referral=" + userId;
        try {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = manager.getSimCountryIso();
            if ("mobi".equals(countryCodeValue)) {
            }
        } catch (Exception e) {
            AppTracker.log("FacebookUtil", Log.getStackTraceString(e));
        }
    }

    /**
     * Logs one Base64 digest per signing certificate of the package named in Constants; if the
     * package or algorithm lookup fails, the method ends without logging anything.
     */
    public static void getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    Constants.APP_PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // A fresh digest per signature keeps each hash limited to that one certificate's
                // bytes.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT keeps the output's trailing newline.
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                AppTracker.log("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e1) {

        } catch (NoSuchAlgorithmException e) {

        }

    }
}
