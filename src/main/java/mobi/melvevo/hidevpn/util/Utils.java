package mobi.melvevo.hidevpn.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import mobi.melvevo.hidevpn.core.AppTracker;

/**
 * Facts about the app and the device.
 */
public class Utils {

    /**
     * The versionName of this app's package, or null if the package manager does not know it.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppTracker.error("Utils", e.toString());
            return null;
        }
    }

    /**
     * The user's country as an upper-case ISO code: the SIM's, else the mobile network's, else the
     * one of the default locale.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager.getSimCountryIso();
        if (StringUtils.isEmpty(country)) {
            country = telephonyManager.getNetworkCountryIso();
        }
        if (StringUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }
}
