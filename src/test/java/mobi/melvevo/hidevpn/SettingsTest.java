/*
 * Tests the settings screen and the FAQ reached from the drawer: the about dialog, auto connect at
 * start, the idle notification switch and the FAQ answers. Settings rows are tapped through tap,
 * which finds a preference's row by its key and returns a Runnable. The Runnable clicks the row
 * and then idles the app, so a test can tap the same switch again or pass the tap to
 * AppHost.nextDialog. idleService takes the next started service and checks that it is
 * IdleNotification.
 */
package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.notification.IdleNotification;
import mobi.melvevo.hidevpn.setting.FAQActivity;
import mobi.melvevo.hidevpn.setting.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings and the FAQ from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        AppHost.newDevice();
        VPNApplication.getInstance().getUserManager().disableShowTutorial();
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        MainHost.start().findViewById(R.id.drawer_setting).performClick();
        SettingsActivity settings = AppHost.follow(SettingsActivity.class);
        AppHost.nextDialog(tap(settings, "setting_about_us"));
        // The about message is the string resource filled with BuildConfig.VERSION_NAME.
        assertEquals(settings.getString(R.string.dialog_about_message, BuildConfig.VERSION_NAME), AppHost.dialogMessage());
    }

    @Test
    public void autoConnectAtStartConnectsToTheCountryUsedBefore() throws Exception {
        // Turns auto connect on.
        tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "connect_when_app_start").run();
        MainHost.start();
        // With no country used before, starting the main screen launches nothing.
        assertNull(shadowOf(VPNApplication.getInstance()).getNextStartedActivity());
        VPNApplication.getInstance().getUserManager().setLastConnectedLocation("DE", "Germany");
        MainHost.start();
        // With Germany stored as the last location, the next start launches ConnectVPN for "DE".
        assertEquals("DE", AppHost.started(ConnectVPN.class).getStringExtra("countryShort"));
    }

    @Test
    public void idleSwitchCancelsOrStartsTheIdleServiceWhileNoVpnIsActive() {
        Runnable idleSwitch = tap(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "notification_idle");
        // The first toggle sends the cancel action; the second sends the stop-connect action.
        idleSwitch.run();
        assertEquals(IdleNotification.ACTION_CANCEL_NOTIFICATION, idleService().getAction());
        idleSwitch.run();
        assertEquals(IdleNotification.ACTION_STOP_CONNECT_VPN, idleService().getAction());

        // A third toggle starts the service again, and idleService takes that start off the queue
        // without checking it, so the next check sees only later starts.
        idleSwitch.run();
        idleService();
        // Once connected, the state change itself starts the service with the start-connect
        // action, and a toggle after that starts nothing.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        try {
            assertEquals(IdleNotification.ACTION_START_CONNECT_VPN, idleService().getAction());
            idleSwitch.run();
            assertNull(shadowOf(VPNApplication.getInstance()).getNextStartedService());
        } finally {
            // The state is set back to not connected even if an assertion fails, so it does not
            // reach later tests.
            VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    @Test
    public void faqListsFifteenQuestionsAndATapShowsItsAnswer() throws Exception {
        MainHost.start().findViewById(R.id.drawer_faq).performClick();
        FAQActivity faq = AppHost.follow(FAQActivity.class);
        assertEquals(15, ((ListView) faq.findViewById(android.R.id.list)).getCount());
        Set<String> answers = new HashSet<String>();
        for (int i = 0; i < 15; i++) {
            // Each row's tap shows a dialog; its message is kept and the dialog is dismissed
            // before the next tap.
            AppHost.nextDialog(tap(faq, i));
            answers.add(AppHost.dialogMessage());
            AppHost.dialog().dismiss();
        }
        // 15 distinct messages, so no two questions share an answer.
        assertEquals(15, answers.size());
        AppHost.nextDialog(tap(faq, 0));
        assertEquals(faq.getString(R.string.faq_what_is_vpn_detail), AppHost.dialogMessage());
    }

    private static Intent idleService() {
        // getNextStartedService removes the intent from the queue, so each call sees the next
        // start.
        Intent intent = shadowOf(VPNApplication.getInstance()).getNextStartedService();
        assertEquals(IdleNotification.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Runnable tap(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        // The list items are the Preference objects themselves, so the row is found by identity
        // with the fragment's preference for the key.
        Object preference = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                return tap(activity, i);
            }
        }
        // A key with no row in the list fails the test here.
        throw new AssertionError("no preference " + key);
    }

    /** A tap on the row of the preference list. */
    private static Runnable tap(Activity activity, final int position) {
        final ListView list = activity.findViewById(android.R.id.list);
        return new Runnable() {
            @Override
            public void run() {
                // A fresh row view is made from the adapter for the click, and the position
                // doubles as the row id.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                // Idles so that whatever the click starts has run before the caller checks.
                AppHost.idle();
            }
        };
    }
}
