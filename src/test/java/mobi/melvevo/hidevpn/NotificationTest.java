/*
 * Drives the notification centre, the unread badges on the main screen and in the drawer, and the
 * push path under Robolectric. Every test starts from setUp's fresh device with the tutorial off.
 * New notifications come from winSaleCode, which wins a sale code through a rewarded video, and
 * from friendJoinsWith, which enters this user's invite code under another device id. openCentre
 * and pull both store the shown RecyclerView in the list field, which row and title then read, so
 * one of them must run before those helpers. assertPosted checks the system notification a push
 * leaves and returns its tap intent for launching.
 */
package mobi.melvevo.hidevpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.message.MyFirebaseMessagingService;
import mobi.melvevo.hidevpn.notification.NotificationActivity;
import mobi.melvevo.hidevpn.payment.InviteFriendActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.NetworkUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notification centre, the unread counts and a push message. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Taken from the application after newDevice, so each test reads the unread count and reward
     * detail of that test's user.
     */
    private UserManager userManager;
    /**
     * Set by openCentre and pull and read by row and title; each call replaces it, so rows always
     * come from the centre last opened or pulled.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
        userManager.disableShowTutorial();
    }

    @Test
    public void theListLoadsAtStartForTheBadgesAndTheCentreAndATapMarksItSeen() throws Exception {
        ActivityController<MainActivity> main = MainHost.launch();
        // At start the list holds only the welcome row, still unseen, so the bell shows 1.
        assertEquals("1", AppHost.text(main.get(), R.id.main_notification_number));
        NotificationActivity centre = openCentre(main, 1);
        row(0).performClick();
        AppHost.idle();
        // A plain row's tap opens no screen; it only hides the row's unseen mark.
        assertNull(shadowOf(VPNApplication.getInstance()).getNextStartedActivity());
        assertEquals(View.GONE, row(0).findViewById(R.id.item_notification_unseen).getVisibility());
        centre.finish();

        // A friend joining with this user's invite code and a won sale code add two notifications,
        // so a fresh main screen loads 3 rows, of which 2 are unseen.
        friendJoinsWith(userManager.getUserDetail().getScode());
        winSaleCode();
        main = MainHost.launch();
        assertEquals("2", AppHost.text(main.get(), R.id.main_notification_number));
        assertEquals("2", AppHost.text(main.get(), R.id.drawer_notification_count));
        openCentre(main, 3);
        assertEquals("New friend", title(1));
        assertEquals("Welcome", title(2));
        // The welcome row keeps its seen state across the reload.
        assertEquals(View.GONE, row(2).findViewById(R.id.item_notification_unseen).getVisibility());
        row(1).performClick();
        AppHost.started(InviteFriendActivity.class);
        // Coming back from the invite screen recounts: the tapped friend row leaves 2 - 1 = 1
        // unseen on both counters.
        main.resume();
        assertEquals("1", AppHost.text(main.get(), R.id.main_notification_number));
        assertEquals("1", AppHost.text(main.get(), R.id.drawer_notification_count));
    }

    @Test
    public void seenStaysAcrossRefreshesEvenFailedOnesAndAPromotionCodeOpensPayment() throws Exception {
        // The centre is built on its own, without the main screen, so its rows come only from
        // pull.
        NotificationActivity centre = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        pull(centre, 1);
        // The welcome row carries no code, so its code button stays hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.item_notification_code).getVisibility());
        row(0).performClick();

        winSaleCode();
        // After the win the refresh gives 2 rows: the new code row first and unseen, the welcome
        // row second and still seen, leaving 1 unread.
        pull(centre, 2);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_notification_unseen).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.item_notification_unseen).getVisibility());
        assertEquals(1, userManager.getTotalUnReadNotifications());

        // Tapping the code button opens payment with the enter-code action and the won code, and
        // it also marks the row seen, so the unread count drops from 1 to 0.
        row(0).findViewById(R.id.item_notification_code).performClick();
        Intent payment = AppHost.started(PaymentActivity.class);
        assertEquals("show_dialog_enter_code", payment.getAction());
        assertEquals(userManager.getRewardDetail().getCode(), payment.getStringExtra("tag_sale_code"));
        assertEquals(0, userManager.getTotalUnReadNotifications());

        // The server is down for one refresh; the finally brings it back even if the wait fails,
        // so a failed wait does not leave the server down for later tests.
        AppHost.serverDown();
        try {
            pull(centre, 2);
        } finally {
            AppHost.serverUp();
        }
        // The seen state set by the code tap survives the failed refresh, because the wait above
        // required the same 2 rows to stay in the list.
        assertEquals(View.GONE, row(0).findViewById(R.id.item_notification_unseen).getVisibility());
    }

    /** A push with a notification part, then a data-only one, whose title and message are data. */
    @Test
    public void pushMessagePostsANotificationThatOpensTheCentre() throws Exception {
        Bundle message = new Bundle();
        message.putString(RemoteMessage.KEY_TITLE, "Sale");
        message.putString(RemoteMessage.KEY_BODY, "50% off today");
        message.putString("id", "7");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        assertPosted("Sale", "50% off today", "7");

        Bundle dataOnly = new Bundle();
        dataOnly.putString("id", "8");
        dataOnly.putString("title", "New friend");
        dataOnly.putString("message", "A friend joined with your code");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        // Both pushes are read from notification id 0, so this check sees the data-only push in
        // the place of the first one.
        Intent tap = assertPosted("New friend", "A friend joined with your code", "8");
        // The tap intent goes through the loading screen to the main screen, which carries the
        // show-notification action and opens the centre.
        AppHost.launch(LoadingActivity.class, tap);
        MainActivity main = AppHost.follow(MainActivity.class);
        assertEquals(MainActivity.ACTION_SHOW_NOTIFICATION, main.getIntent().getAction());
        AppHost.started(NotificationActivity.class);
    }

    /** The system notification shows the title and text; its tap carries the id. */
    private static Intent assertPosted(String title, String text, String id) {
        // Reads the notification posted with id 0 and no tag.
        Notification posted = shadowOf((NotificationManager) VPNApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(title, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, posted.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent's saved intent is the one a tap would send, so its extras are what
        // the opened screen receives.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(id, tap.getStringExtra("id"));
        return tap;
    }

    /** The user taps the main screen's bell: the centre lists the rows loaded at start, with no pull. */
    private NotificationActivity openCentre(ActivityController<MainActivity> main, int rows) throws Exception {
        main.get().findViewById(R.id.main_notification_layout).performClick();
        // Pausing the main screen mirrors it going behind the centre; in the first test a later
        // resume is what makes it recount the badges.
        main.pause();
        NotificationActivity centre = AppHost.follow(NotificationActivity.class);
        list = centre.findViewById(R.id.list_notifications);
        // getChildCount counts the laid-out row views, not the adapter's items.
        assertEquals(rows, list.getChildCount());
        return centre;
    }

    /** A rewarded video wins a sale code, which the server adds as a notification. */
    private void winSaleCode() throws Exception {
        NetworkUtils.rewardedVideo(new RewardItem("code", 1), null);
        // The wait ends as soon as any reward detail is stored; it does not tell a new code from
        // one stored before.
        AppHost.waitFor("the sale code", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.getRewardDetail() != null;
            }
        });
    }

    private View row(int position) {
        // Only laid-out positions have a holder; any other position gives null here, and the test
        // fails with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.item_notification_title)).getText().toString();
    }

    /**
     * The user pulls the list down (the layout calls its listener when the spinner's animation
     * ends, which Robolectric does not report to the view) and it shows that many rows.
     */
    private void pull(NotificationActivity centre, final int rows) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        final SwipeRefreshLayout swipe = centre.findViewById(R.id.swipe_layout);
        // The spinner goes on first, as in a real pull, so the wait below ends only once the
        // centre turns it off after its load, whether that load succeeds or fails.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        list = centre.findViewById(R.id.list_notifications);
        AppHost.waitFor(rows + " rows", new AppHost.Condition() {
            @Override
            public boolean met() {
                // Both counts must match, the adapter's items for the data and the laid-out
                // children for the views row reads; for example, pull(centre, 2) after a win waits
                // for the spinner to be off, 2 items and 2 views.
                return !swipe.isRefreshing() && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
            }
        });
    }

    /** Another device enters this user's invite code. */
    private static void friendJoinsWith(String code) throws Exception {
        ContentResolver resolver = VPNApplication.getInstance().getContentResolver();
        // Keeps the device's own id so it can be put back.
        String own = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        // The link is built while the device id reads "friend-" plus the own id, so the request is
        // made in the name of another device.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "friend-" + own);
        RequestLink request = new RequestLink(Links.getLinkRequestSaleCode()).put("code", code);
        // The id is restored before the request is sent, so the app's later requests use the own
        // id again.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, own);
        Answer answer = new Answer();
        RequestStringGet.newRequest(request.buildEncrypt(), false, "promotion", answer).request();
        // Either answer ends the wait, a failure too; only the later badge counts show whether the
        // friend row was added.
        AppHost.waitFor("the friend's code", answer);
    }

    /**
     * Listener and wait condition in one object: requestStart leaves the flag alone, and a success
     * or a failure sets it.
     */
    private static class Answer implements RequestListener, AppHost.Condition {
        boolean answered;

        public void requestStart(String link) {
        }

        public void requestSuccess(String link, String response) {
            answered = true;
        }

        public void requestFail(String link, VolleyError error) {
            answered = true;
        }

        public boolean met() {
            return answered;
        }
    }
}
