package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.connect.DisconnectVPN;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a returning user reaches it; the user's server pick, connect and disconnect. */
final class MainHost {

    private MainHost() {
    }

    static MainActivity start() throws Exception {
        return launch().get();
    }

    /** A later start: LoadingActivity fetches the user and opens MainActivity, which loads the list. */
    static ActivityController<MainActivity> launch() throws Exception {
        VPNApplication.getInstance().getUserManager().disableShowTutorial();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        ActivityController<MainActivity> main = AppHost.following(MainActivity.class);
        waitForList(main.get());
        return main;
    }

    static void waitForList(final MainActivity main) throws Exception {
        AppHost.waitFor("the server list", new AppHost.Condition() {
            @Override
            public boolean met() {
                return main.findViewById(R.id.main_vpn_connect).isEnabled();
            }
        });
    }

    /** Taps what opens the server list, checks its rows and picks one. */
    static AlertDialog pick(final View opener, int row) throws Exception {
        AlertDialog list = AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                opener.performClick();
            }
        });
        ListView rows = list.getListView();
        assertEquals(8, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        AppHost.idle();
        return list;
    }

    /** Taps connect and plays the system and the tunnel until the VPN is connected. */
    static OpenVPNService connect(MainActivity main) throws Exception {
        main.findViewById(R.id.main_vpn_connect).performClick();
        return tunnel(connectScreen());
    }

    /** Follows the app to ConnectVPN; its bind creates the service, as BIND_AUTO_CREATE does. */
    static ActivityController<ConnectVPN> connectScreen() throws Exception {
        AppHost.bindTunnel(Robolectric.buildService(OpenVPNService.class).create().get());
        return AppHost.following(ConnectVPN.class);
    }

    /**
     * Starts the tunnel once ConnectVPN asks for it, waits until ConnectVPN is done and ends it:
     * an activity left running would go on listening to VpnStatus in later tests.
     */
    static OpenVPNService tunnel(ActivityController<ConnectVPN> controller) throws Exception {
        final ConnectVPN connect = controller.get();
        granting(connect, "the VPN service to be started", new AppHost.Condition() {
            @Override
            public boolean met() {
                return AppHost.tunnelStart() != null;
            }
        });
        OpenVPNService service = AppHost.startTunnel();
        AppHost.waitFor("connected", new AppHost.Condition() {
            @Override
            public boolean met() {
                return VpnStatus.isVPNActive() && connect.isFinishing();
            }
        });
        controller.pause().stop().destroy();
        return service;
    }

    /** Waits for the condition; when the system asks for the VPN permission, the user allows it. */
    static void granting(final ConnectVPN connect, String what, final AppHost.Condition condition) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppHost.waitFor(what, new AppHost.Condition() {
            @Override
            public boolean met() throws Exception {
                ShadowActivity.IntentForResult ask = shadowOf(connect).peekNextStartedActivityForResult();
                if (ask != null && ask.intent.getComponent() == null) {
                    shadowOf(connect).getNextStartedActivityForResult();
                    shadowOf(app).getNextStartedActivity();
                    shadowOf(connect).receiveResult(ask.intent, Activity.RESULT_OK, null);
                }
                return condition.met();
            }
        });
    }

    /** Taps disconnect, accepts in the overlay and lets DisconnectVPN stop the tunnel. */
    static void disconnect(MainActivity main) throws Exception {
        main.findViewById(R.id.main_vpn_disconnect).performClick();
        main.findViewById(R.id.disconnect_accept).performClick();
        AppHost.follow(DisconnectVPN.class);
        AppHost.idle();
    }

    /** Resets the process-wide tunnel state after a test. */
    static void reset() {
        ProfileManager.setConntectedVpnProfileDisconnected(RuntimeEnvironment.getApplication());
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
