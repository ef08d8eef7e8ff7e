/*
 * Robolectric tests of the main screen: picking a server, a failed list load and its retry,
 * picking while connected, the unlock-app tutorial and the drawer's links. MainHost.start passes
 * through LoadingActivity to MainActivity and waits until connect is enabled, which marks the
 * server list as loaded. MainHost.pick taps an opener, asserts the list has 8 rows and clicks one.
 * Connecting changes process-wide tunnel state, so tearDown calls MainHost.reset.
 */
package mobi.melvevo.hidevpn;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.connect.ConnectVPN;
import mobi.melvevo.hidevpn.core.FragmentNavigationDrawer;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.loading.UnlockAppTutorialActivity;
import mobi.melvevo.hidevpn.payment.InviteFriendActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.setting.FAQActivity;
import mobi.melvevo.hidevpn.setting.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server list, the unlock-app tutorial and the drawer links on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test starts on a new device.
        app = AppHost.newDevice();
    }

    @After
    public void tearDown() {
        // Clears the connected profile and the VPN state that connecting tests leave behind.
        MainHost.reset();
    }

    @Test
    public void listSelectsTheFirstServerAndTheLabelButtonAndDrawerOpenItForPicking() throws Exception {
        MainActivity main = MainHost.start();
        // Before any pick, the first server is selected.
        assertServer(main, "United States", R.drawable.ic_flag_us);

        // Row indexes map to countries. Row 2 is Germany, 5 Canada, 3 Singapore and 7 Japan. Row 0
        // is United States, the default.
        MainHost.pick(main.findViewById(R.id.main_vpn_server_detail), 2);
        assertServer(main, "Germany", R.drawable.ic_flag_de);
        MainHost.pick(main.findViewById(R.id.main_detail_change_location), 5);
        assertServer(main, "Canada", R.drawable.ic_flag_ca);
        // The drawer is opened first so that its server entry can be tapped.
        drawer(main).openDrawer();
        MainHost.pick(drawer(main).getView().findViewById(R.id.drawer_server), 3);
        assertServer(main, "Singapore", R.drawable.ic_flag_sg);
        // A country the app has no flag for gets the placeholder.
        MainHost.pick(main.findViewById(R.id.main_vpn_server_detail), 7);
        assertServer(main, "Japan", R.drawable.ic_flag_a_placeholder);
        // Not connected: picking only chooses the server.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void failedListLoadSaysSoAndATapOnTheLabelRetries() throws Exception {
        // The screens are started by hand instead of through MainHost.start. This way the server
        // can go down after LoadingActivity has started MainActivity, but before MainActivity
        // exists and loads its list.
        VPNApplication.getInstance().getUserManager().disableShowTutorial();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        AppHost.waitFor("MainActivity to be started", new AppHost.Condition() {
            @Override
            public boolean met() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        MainActivity main;
        // Only the server-list fetch runs while the server is down.
        AppHost.serverDown();
        try {
            main = AppHost.follow(MainActivity.class);
            AppHost.waitFor("the failure", labelIs(main, app.getString(R.string.my_main_activity_config_loadfail)));
        } finally {
            AppHost.serverUp();
        }
        // Without a list there is nothing to connect to, so connect stays disabled.
        assertFalse(main.findViewById(R.id.main_vpn_connect).isEnabled());
        // With the server back, a tap on the failure label loads the list again.
        main.findViewById(R.id.main_vpn_server_detail).performClick();
        MainHost.waitForList(main);
        assertServer(main, "United States", R.drawable.ic_flag_us);
    }

    @Test
    public void pickingWhileConnectedReconnectsAndTheLastCountryIsSelectedNextTime() throws Exception {
        // The re-pick below counts as a connection too; the rating popup is ConnectTest's.
        VPNApplication.getInstance().getUserManager().disableRatePopup();
        MainActivity main = MainHost.start();
        MainHost.connect(main);
        // The country already connected: ConnectVPN closes at once and the tunnel stays.
        MainHost.pick(main.findViewById(R.id.main_vpn_server_detail), 0);
        // Picking the connected country still opens ConnectVPN, but it finishes without asking for
        // a new tunnel. It is then ended the same way MainHost.tunnel ends it.
        ActivityController<ConnectVPN> same = AppHost.following(ConnectVPN.class);
        AppHost.idle();
        assertTrue(same.get().isFinishing());
        assertNull(AppHost.tunnelStart());
        same.pause().stop().destroy();

        // Row 5 is Canada, a different country, so ConnectVPN starts a new tunnel that
        // MainHost.tunnel plays through.
        MainHost.pick(main.findViewById(R.id.main_vpn_server_detail), 5);
        MainHost.tunnel(AppHost.following(ConnectVPN.class));
        assertEquals("Canada", AppHost.text(main, R.id.main_detail_location));
        assertEquals("Canada", ProfileManager.getLastConnectedVpn().getName());
        MainHost.disconnect(main);

        // A later start selects the last connected country, Canada, instead of the first server.
        assertServer(MainHost.start(), "Canada", R.drawable.ic_flag_ca);
    }

    @Test
    public void unlockAppButtonOpensTheFivePageTutorial() throws Exception {
        MainActivity main = MainHost.start();
        main.findViewById(R.id.main_unlock_app_tut).performClick();
        UnlockAppTutorialActivity tutorial = AppHost.follow(UnlockAppTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_viewpager);
        // The pager holds five tutorial pages. The first shows tutorial text 1 and the unlock
        // description.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tutorial_unlock_app_1), AppHost.text(tutorial, R.id.unlock_app_tut_description));
        assertTrue(MainHost.shown(tutorial, R.id.unlock_app_description));
        pager.setCurrentItem(4);
        AppHost.idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the fifth page's fragment.
        View last = tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tutorial_viewpager + ":4").getView();
        assertEquals(app.getString(R.string.tutorial_unlock_app_5),
                ((TextView) last.findViewById(R.id.unlock_app_tut_description)).getText().toString());
        // The last page hides the unlock description that the first page shows.
        assertEquals(View.GONE, last.findViewById(R.id.unlock_app_description).getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirTargets() throws Exception {
        MainActivity main = MainHost.start();
        FragmentNavigationDrawer drawer = drawer(main);
        drawer.openDrawer();
        // Each tap is followed by a check on the activity it started, which takes that intent off
        // the queue before the next tap.
        tap(drawer, R.id.drawer_buy_vip);
        AppHost.started(PaymentActivity.class);
        tap(drawer, R.id.drawer_free_vip);
        AppHost.started(InviteFriendActivity.class);
        tap(drawer, R.id.drawer_setting);
        AppHost.started(SettingsActivity.class);
        tap(drawer, R.id.drawer_faq);
        AppHost.started(FAQActivity.class);
        tap(drawer, R.id.drawer_rate_us);
        // Rate us opens the store page for this app's own package name.
        assertView("market://details?id=" + app.getPackageName());
        tap(drawer, R.id.drawer_like_us);
        assertView("https://www.facebook.com/examplepage/");
        // Following a link closes the drawer.
        assertFalse(drawer.isDrawerOpen());

        // A device with no app store has nothing that opens the store page.
        shadowOf(app).checkActivities(true);
        drawer.openDrawer();
        tap(drawer, R.id.drawer_rate_us);
        // The tap must not throw even though no activity can handle it, and the drawer still
        // closes.
        assertFalse(drawer.isDrawerOpen());
    }

    private static void assertServer(MainActivity main, String name, int flag) {
        assertEquals(name, AppHost.text(main, R.id.main_vpn_server_detail));
        ImageView image = main.findViewById(R.id.main_vpn_contry_flag);
        // Compares the resource the flag drawable was created from, so the placeholder is checked
        // as well as the real flags.
        assertEquals(flag, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static AppHost.Condition labelIs(final MainActivity main, final String text) {
        return new AppHost.Condition() {
            @Override
            public boolean met() {
                // The label must equal the text exactly, so a partial or earlier label does not
                // count.
                return text.equals(AppHost.text(main, R.id.main_vpn_server_detail));
            }
        };
    }

    private static FragmentNavigationDrawer drawer(MainActivity main) {
        // The drawer is the fragment placed in the navigation_fragment container.
        return (FragmentNavigationDrawer) main.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
    }

    private static void tap(FragmentNavigationDrawer drawer, int id) {
        drawer.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    private void assertView(String uri) {
        // Takes the next started activity off the queue, so each assertView checks the intent of
        // the tap just before it.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
    }
}
