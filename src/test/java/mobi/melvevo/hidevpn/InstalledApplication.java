package mobi.melvevo.hidevpn;

import android.content.pm.Signature;

import de.blinkt.openvpn.core.VPNApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host installs it. Every installed APK carries its signing certificate, which
 * VPNApplication reads at start (FacebookUtil.getHashKey); Robolectric's package record has none,
 * so the host gives the package one before the app starts. Named in robolectric.properties.
 */
public class InstalledApplication extends VPNApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
        super.onCreate();
    }
}
