package mobi.melvevo.hidevpn;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.ads.RatingPopupActivity;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.user.UserManager;

import net.frederico.showtipsview.ShowTipsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting, disconnecting, the rating popup and leaving, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private Application app;
    private UserManager userManager;

    @Before
    public void setUp() {
        // A fresh ANDROID_ID per test, so no server-side user carries over from an earlier test.
        app = AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
    }

    @After
    public void tearDown() {
        MainHost.reset();
    }

    @Test
    public void connectShowsTheConnectedMapAndMarkerAndRemembersTheCountry() throws Exception {
        MainActivity main = MainHost.start();
        MainHost.connect(main);
        assertTrue(MainHost.shown(main, R.id.main_vpn_disconnect));
        assertFalse(MainHost.shown(main, R.id.main_vpn_connect));
        assertEquals("United States", AppHost.text(main, R.id.main_detail_location));
        assertEquals(app.getString(R.string.main_vpn_connected), AppHost.text(main, R.id.main_vpn_connect_destination));
        ImageView map = main.findViewById(R.id.main_detail_map);
        // The map must no longer show the plain world background once connected.
        assertNotEquals(R.drawable.background_wm_0, shadowOf(map.getDrawable()).getCreatedFromResId());
        assertTrue(MainHost.shown(main, R.id.main_detail_map_country_position));
        // The connected country is kept as the last connected location.
        assertEquals("US", userManager.getLastConnectedLocation());
    }

    @Test
    public void disconnectOverlayCancelKeepsTheVpnAndAcceptStopsIt() throws Exception {
        MainActivity main = MainHost.start();
        MainHost.connect(main);
        main.findViewById(R.id.main_vpn_disconnect).performClick();
        assertTrue(MainHost.shown(main, R.id.dialog_disconnect_vpn));
        // Cancel only closes the overlay; the tunnel stays active.
        main.findViewById(R.id.disconnect_cancel).performClick();
        assertFalse(MainHost.shown(main, R.id.dialog_disconnect_vpn));
        assertTrue(VpnStatus.isVPNActive());

        MainHost.disconnect(main);
        assertFalse(VpnStatus.isVPNActive());
        assertFalse(MainHost.shown(main, R.id.dialog_disconnect_vpn));
        assertTrue(MainHost.shown(main, R.id.main_vpn_connect));
        // After disconnecting, the location falls back to the not-detected text.
        assertEquals(app.getString(R.string.main_detail_localtion_not_detected), AppHost.text(main, R.id.main_detail_location));
    }

    @Test
    public void configAskingForALoginShowsThePromptAndConnectsAfterOk() throws Exception {
        MainActivity main = MainHost.start();
        // Server row 3, which the end of the test shows is Singapore, has a config that asks for a
        // login.
        final AlertDialog list = MainHost.pick(main.findViewById(R.id.main_vpn_server_detail), 3);
        main.findViewById(R.id.main_vpn_connect).performClick();
        ActivityController<ConnectVPN> connect = MainHost.connectScreen();
        // Waits until a dialog other than the server list is showing, which is the login prompt.
        MainHost.granting(connect.get(), "the login prompt", new AppHost.Condition() {
            @Override
            public boolean met() {
                return ShadowDialog.getLatestDialog() != list && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog prompt = AppHost.dialog();
        assertEquals(app.getString(R.string.pw_request_dialog_title, app.getString(R.string.password)),
                ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        ((EditText) prompt.findViewById(R.id.username)).setText("user");
        ((EditText) prompt.findViewById(R.id.password)).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        MainHost.tunnel(connect);
        assertEquals("Singapore", AppHost.text(main, R.id.main_detail_location));
        // The name typed into the prompt ends up on the connected profile.
        assertEquals("user", ProfileManager.getLastConnectedVpn().mUsername);
    }

    @Test
    public void freeUserAtTheCapGoesToPaymentInsteadOfConnecting() throws Exception {
        MainActivity main = MainHost.start();
        // Sets the used traffic to exactly the free cap, which already counts as reaching it.
        VpnStatus.updateByteCount(userManager.getMaxFreeTraffic(), 0);
        main.findViewById(R.id.main_vpn_connect).performClick();
        AppHost.started(PaymentActivity.class);

        // A launcher's shortcut goes straight to ConnectVPN, which checks the cap itself.
        Robolectric.buildActivity(LoadingActivity.class, new Intent()
                .putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_CONNECT)
                .putExtra("countryShort", "DE").putExtra("countryLong", "Germany")).setup();
        ActivityController<ConnectVPN> connect = MainHost.connectScreen();
        AppHost.idle();
        AppHost.started(PaymentActivity.class);
        // ConnectVPN finishes itself and starts no tunnel at all.
        assertTrue(connect.get().isFinishing());
        assertNull(AppHost.tunnelStart());
        // The finished activity is taken through the rest of its lifecycle by hand.
        connect.pause().stop().destroy();
    }

    @Test
    public void serverErrorNoAnswerAndAnAnswerWithoutProfileShowTheErrorDialog() throws Exception {
        // A shortcut to a country the server does not serve.
        userManager.disableShowTutorial();
        Robolectric.buildActivity(LoadingActivity.class, new Intent()
                .putExtra(LoadingActivity.DIRECT, LoadingActivity.DIRECT_CONNECT)
                .putExtra("countryShort", "XX").putExtra("countryLong", "Nowhere")).setup();
        assertErrorDialog();

        MainActivity main = MainHost.start();
        AppHost.serverDown();
        try {
            main.findViewById(R.id.main_vpn_connect).performClick();
            assertErrorDialog();
        } finally {
            AppHost.serverUp();
        }

        // A reply that claims success but carries an empty data list, so there is still no
        // profile.
        AppHost.serverAnswers("{\"error\":0,\"message\":\"Success\",\"data\":[]}");
        try {
            main.findViewById(R.id.main_vpn_connect).performClick();
            assertErrorDialog();
        } finally {
            AppHost.serverUp();
        }
    }

    /** The ad loads only after ConnectVPN stopped waiting for it (10 s): the tunnel starts once. */
    @Test
    public void adLoadedAfterItsTimeoutDoesNotStartTheTunnelAgain() throws Exception {
        MainActivity main = MainHost.start();
        ShadowVpnService.setPrepareResult(null); // the VPN permission was granted before
        // The ad takes 15 s to load, past the 10 s ConnectVPN waits for it.
        InterstitialAd.setNextLoadDelay(15000);
        main.findViewById(R.id.main_vpn_connect).performClick();
        ActivityController<ConnectVPN> connect = MainHost.connectScreen();
        AppHost.idle();
        // Eleven seconds pass the timeout, so ConnectVPN goes on without the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MainHost.tunnel(connect);
        // The ad's load lands at about 15 s, and no second start request may follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(AppHost.tunnelStart());
    }

    @Test
    public void ratingPopupShowsAfterTheThirdConnectionAndRatingStopsIt() throws Exception {
        MainActivity main = MainHost.start();
        for (int i = 0; i < 2; i++) {
            MainHost.connect(main);
            assertNoRatingPopup();
            MainHost.disconnect(main);
        }
        MainHost.connect(main);
        // The third connection is the one that opens the popup, with the connected country in its
        // message.
        RatingPopupActivity popup = AppHost.follow(RatingPopupActivity.class);
        assertEquals(app.getString(R.string.rating_popup_message, "United States"),
                AppHost.text(popup, R.id.rating_popup_message));
        popup.findViewById(R.id.rating_popup_rate).performClick();
        // Rating opens the store page for this package and closes the popup.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(popup.isFinishing());

        MainHost.disconnect(main);
        MainHost.connect(main);
        // Once the user has rated, further connections show no popup.
        assertNoRatingPopup();
    }

    /** ConnectVPN, done, started no rating popup. */
    private void assertNoRatingPopup() {
        // String.valueOf turns "no activity started" into "null", which never matches the popup's
        // name.
        String next = String.valueOf(shadowOf(app).peekNextStartedActivity());
        assertFalse(next, next.contains(RatingPopupActivity.class.getSimpleName()));
    }

    @Test
    public void backClosesTheTipThenTheDisconnectOverlayThenShowsTheExitAdAndLeaves() throws Exception {
        MainActivity main = MainHost.start();
        MainHost.connect(main);
        main.findViewById(R.id.main_vpn_disconnect).performClick();
        // The rewarded video's tip comes up after its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, tips(main));

        // The first back press removes only the tip and clears the flag that shows it.
        main.onBackPressed();
        assertEquals(0, tips(main));
        assertFalse(UserManager.showShowTipRewardedVideo());
        assertTrue(MainHost.shown(main, R.id.dialog_disconnect_vpn));
        // The second back press closes the overlay but keeps the activity.
        main.onBackPressed();
        assertFalse(MainHost.shown(main, R.id.dialog_disconnect_vpn));
        assertFalse(main.isFinishing());

        // The third back press shows the leaving dialog, which closes and finishes the activity
        // after 1.5 s.
        main.onBackPressed();
        AppHost.idle();
        ProgressDialog leaving = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(leaving.isShowing());
        assertEquals(app.getString(R.string.message_leaving_app), shadowOf(leaving).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(leaving.isShowing());
        assertTrue(main.isFinishing());
    }

    /**
     * Counts ShowTipsView children attached directly to the window's decor view.
     */
    private static int tips(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowTipsView) {
                count++;
            }
        }
        return count;
    }

    /** ConnectVPN shows the error; OK closes the screen (ended as the system does). */
    private void assertErrorDialog() throws Exception {
        // A one-element array lets the anonymous Runnable hand the controller back, since a
        // captured local must be effectively final.
        final ActivityController<ConnectVPN>[] connect = new ActivityController[1];
        AlertDialog error = AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                try {
                    connect[0] = MainHost.connectScreen();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(app.getString(R.string.get_profile_error), AppHost.dialogMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // OK on the error dialog finishes ConnectVPN; the remaining lifecycle calls follow by
        // hand.
        assertTrue(connect[0].get().isFinishing());
        connect[0].pause().stop().destroy();
    }

    @Test
    public void vipNeverSeesTheRatingPopup() throws Exception {
        MainActivity main = MainHost.start();
        UserDetail vip = new UserDetail();
        vip.setIsvip(UserManager.USER_VIP_SUBSCRIPTION);
        userManager.setUserDetail(vip);
        // Three rounds, the count at which a free user gets the popup.
        for (int i = 0; i < 3; i++) {
            MainHost.connect(main);
            assertNoRatingPopup();
            MainHost.disconnect(main);
        }
    }
}
