/*
 * Robolectric tests of signing in and out through the main screen's drawer. Each test starts on a
 * new device and drives the drawer's login button with a prepared sign-in result through UserHost.
 * It then checks UserManager and the visibility of the drawer's views. The FirebaseAuth sign-out
 * after each test clears the account that a successful sign-in leaves behind.
 */
package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** Sign-in and sign-out from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private UserManager userManager;

    @Before
    public void setUp() {
        AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void drawerSignInFetchesTheAccountsDataAndShowsItThenSignOutShowsLogin() throws Exception {
        final MainActivity main = UserHost.main();
        // The device's own invite code before sign-in. After sign-in the account's record is in
        // use, so its scode must differ from this one.
        String deviceCode = userManager.getUserDetail().getScode();

        UserHost.signIn(main, R.id.drawer_login_button, Activity.RESULT_OK, UserHost.account("sign1"));
        // Sign-in finishes in the background, so the test polls until the manager reports a login
        // and the drawer's user layout is visible.
        AppHost.waitFor("the account's user data", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.isLogin() && visibility(main, R.id.drawer_user_layout) == View.VISIBLE;
            }
        });
        // These texts come from UserHost.account("sign1"): the display name "User " + id and the
        // email id + "@example.com".
        assertEquals("User sign1", AppHost.text(main, R.id.drawer_user_name));
        assertEquals("sign1@example.com", AppHost.text(main, R.id.drawer_user_email));
        assertEquals(View.GONE, visibility(main, R.id.drawer_login_button));
        assertEquals(View.VISIBLE, visibility(main, R.id.drawer_logout));
        assertNotEquals(deviceCode, userManager.getUserDetail().getScode());

        main.findViewById(R.id.drawer_logout).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, visibility(main, R.id.drawer_login_button));
        assertEquals(View.GONE, visibility(main, R.id.drawer_user_detail_layout));
        assertEquals(View.GONE, visibility(main, R.id.drawer_logout));
    }

    @Test
    public void cancelledSignInOrOneWithNoAccountKeepsTheLoginButton() throws Exception {
        MainActivity main = UserHost.main();
        // Two failing answers: null with RESULT_CANCELED, and an empty Intent with RESULT_OK that
        // carries no account extras. Both must leave the drawer logged out, with the loading view
        // hidden.
        for (Intent result : new Intent[] {null, new Intent()}) {
            UserHost.signIn(main, R.id.drawer_login_button, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            AppHost.idle();
            assertEquals(View.VISIBLE, visibility(main, R.id.drawer_user_layout));
            assertEquals(View.GONE, visibility(main, R.id.drawer_user_loading));
            assertEquals(View.VISIBLE, visibility(main, R.id.drawer_login_button));
            assertEquals(View.GONE, visibility(main, R.id.drawer_user_detail_layout));
            assertFalse(userManager.isAuthenticated());
        }
    }
}
