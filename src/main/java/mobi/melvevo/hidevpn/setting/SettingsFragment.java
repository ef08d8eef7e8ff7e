/*
 * Shows the app's settings screen from an XML preference resource and reacts to two of its
 * entries. Tapping the about entry opens a dialog showing the app's version name. Toggling the
 * idle-notification switch starts the IdleNotification service with a request to begin or cancel
 * the idle timer. Changes to the switch are always accepted, so the preference framework saves its
 * new value.
 */
package mobi.melvevo.hidevpn.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;

import de.blinkt.openvpn.core.VpnStatus;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.notification.IdleNotification;
import mobi.melvevo.hidevpn.util.Utils;

public class SettingsFragment extends PreferenceFragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_setting);

        // Null if the XML lacks this key, which would make the next line throw.
        Preference about = findPreference("setting_about_us");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The version name fills the format placeholder in the about message.
                String versionName = Utils.getAppVersionName(getActivity());
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog)
                        .setTitle(R.string.dialog_about_title)
                        .setMessage(getString(R.string.dialog_about_message, versionName))
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
                // true marks the click as handled.
                return true;
            }
        });

        Preference notification = findPreference("notification_idle");
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The switch delivers a Boolean, so equals(true) compares against the boxed
                // Boolean.TRUE.
                if (newValue.equals(true)) {
                    AppTracker.log("SettingFragment", "Notification : on");
                    // While the VPN is connected no idle timer is started; only the off branch
                    // sends its request unconditionally.
                    if (!VpnStatus.isVPNActive()) {
                        AppTracker.log("SettingFragment", "enable notification, start count time to show Notification");
                        Intent idleIntent = new Intent(getActivity(), IdleNotification.class);
                        // IdleNotification tells the two requests apart by the action alone.
                        idleIntent.setAction(IdleNotification.ACTION_STOP_CONNECT_VPN);
                        getActivity().startService(idleIntent);
                    }
                } else {
                    AppTracker.log("SettingFragment", "Notification : off");
                    AppTracker.log("SettingFragment", "disable notification, stop count time to show Notification");
                    Intent cancelIdleIntent = new Intent(getActivity(), IdleNotification.class);
                    cancelIdleIntent.setAction(IdleNotification.ACTION_CANCEL_NOTIFICATION);
                    getActivity().startService(cancelIdleIntent);
                }
                // Returning true lets the new value be stored; false would keep the old one.
                return true;
            }
        });
    }

}
