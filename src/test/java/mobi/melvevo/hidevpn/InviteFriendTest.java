/*
 * Robolectric tests of the invite screen opened from the drawer's free-VIP entry. UserHost
 * provides signed-in users and screens, and AppHost provides devices, the fake server and waiting.
 * invites opens the screen and waits until the friends-list loading view is GONE, which covers
 * both a loaded list and a failed load. click idles the looper after each tap so the result is
 * visible. FirebaseAuth's sign-in is process-wide, so tearDown signs out after every test.
 */
package mobi.melvevo.hidevpn;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.payment.HowInvitesWork;
import mobi.melvevo.hidevpn.payment.InviteFriendActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite friends, from the drawer's free-VIP entry. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {

    /**
     * Each test starts on a new device.
     */
    @Before
    public void setUp() {
        AppHost.newDevice();
    }

    @After
    public void tearDown() {
        // A sign-in left behind would carry into the next test through FirebaseAuth's shared
        // instance.
        FirebaseAuth.getInstance().signOut();
    }

    /** The invite screen from the main screen's drawer, once its friends list has come (or failed). */
    private static InviteFriendActivity invites(MainActivity main) throws Exception {
        final InviteFriendActivity invites = UserHost.open(main, R.id.drawer_free_vip, InviteFriendActivity.class);
        AppHost.waitFor("the friends list", new AppHost.Condition() {
            @Override
            public boolean met() {
                // The loading view is hidden after a load and after a failure, so
                // noConnectionSaysSo can wait on the same condition.
                return invites.findViewById(R.id.invite_friend_list_invited_loading).getVisibility() == View.GONE;
            }
        });
        return invites;
    }

    private static void click(InviteFriendActivity invites, int id) {
        invites.findViewById(id).performClick();
        AppHost.idle();
    }

    private static int visibility(InviteFriendActivity invites, int id) {
        return invites.findViewById(id).getVisibility();
    }

    @Test
    public void ownCodeIsShownCopiedSharedAndExplained() throws Exception {
        InviteFriendActivity invites = invites(UserHost.main());
        // The user's own code as the user manager holds it. The screen, clipboard and share text
        // must all match it.
        String code = VPNApplication.getInstance().getUserManager().getUserDetail().getScode();
        assertEquals(code, AppHost.text(invites, R.id.invite_friend_code));
        // With no invited friends yet, the empty placeholder shows and the list stays hidden.
        assertEquals(View.VISIBLE, visibility(invites, R.id.invite_friend_list_invited_null));
        assertEquals(View.GONE, visibility(invites, R.id.invite_friend_list_invited));

        // Tapping the code layout copies the code as the clipboard's first item.
        click(invites, R.id.invite_friend_code_layout);
        ClipboardManager clipboard = (ClipboardManager) invites.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Sharing starts an ACTION_SEND intent whose text contains the code.
        click(invites, R.id.invite_friend_send_code);
        Intent share = shadowOf(invites).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        click(invites, R.id.invite_friend_how_invites_work);
        AppHost.follow(HowInvitesWork.class);
    }

    @Test
    public void twoFriendsWhoEnterTheCodeOnTheirInviteScreenAreListed() throws Exception {
        // Keeps the current device so the test can switch back to it after the second device
        // joins.
        String me = UserHost.device();
        String code = UserHost.friendCode();
        join(code, UserHost.main());
        InviteFriendActivity again = invites(UserHost.main());
        // Once a code has been entered, the enter-code button shows it after the label "Friend's
        // code: ".
        assertEquals("Friend's code: " + code, AppHost.text(again, R.id.invite_friend_enter_code));
        PaymentActivity payment = UserHost.open(again, R.id.invite_friend_enter_code, PaymentActivity.class);
        // Tapping the button again opens the payment screen with its code dialog already filled
        // in.
        assertEquals(code, UserHost.codeText(UserHost.codeDialog(payment)).getText().toString());
        // A second device signs in as invite2 and enters the same code.
        AppHost.newDevice();
        MainActivity main = UserHost.main();
        UserHost.signIn(main, R.id.drawer_login_button, Activity.RESULT_OK, UserHost.account("invite2"));
        AppHost.waitFor("the account", new AppHost.Condition() {
            @Override
            public boolean met() {
                return VPNApplication.getInstance().getUserManager().isLogin();
            }
        });
        join(code, main);
        // Signs the second account out before switching devices, so it doesn't stay signed in
        // afterwards.
        FirebaseAuth.getInstance().signOut();

        UserHost.use(me);
        // Back on the first device, the list counts both joins.
        RecyclerView list = invites(UserHost.main()).findViewById(R.id.invite_friend_list_invited);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Until it is measured and laid out, a RecyclerView has no child rows, and getChildAt
        // would return null. 480 by 800 leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("#1", row(list, 0, R.id.item_friend_invited_index));
        // The first join, made without a signed-in account, shows the device model alone. The
        // signed-in one adds its email in parentheses.
        assertEquals(Build.MODEL, row(list, 0, R.id.item_friend_invited_detail));
        assertEquals("#2", row(list, 1, R.id.item_friend_invited_index));
        assertEquals(Build.MODEL + " (invite2@example.com)", row(list, 1, R.id.item_friend_invited_detail));
    }

    /** On a friend's device: enter the code from the invite screen's button. */
    private static void join(String code, MainActivity main) throws Exception {
        // Opens the invite screen, taps its enter-code button and applies the code on the payment
        // screen that opens.
        UserHost.applyCode(UserHost.open(invites(main), R.id.invite_friend_enter_code, PaymentActivity.class), code, true);
    }

    private static String row(RecyclerView list, int row, int id) {
        // Reads a bound row view by child index, which works only after the list has been laid
        // out.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void noConnectionSaysSo() throws Exception {
        MainActivity main = UserHost.main();
        // The finally block brings the server back up even when an assert fails, so later tests
        // still have it.
        AppHost.serverDown();
        try {
            InviteFriendActivity invites = invites(main);
            assertEquals(View.VISIBLE, visibility(invites, R.id.invite_friend_list_invited_null));
            // A failed load shows the empty placeholder with a no-connection message instead.
            assertEquals("No network connection", AppHost.text(invites, R.id.invite_friend_list_invited_null));
        } finally {
            AppHost.serverUp();
        }
    }
}
