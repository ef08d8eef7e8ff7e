/*
 * Tests the main screen's rewarded video button: its first-time tip, the free traffic an MB reward
 * adds, the sale code a code reward opens in payment, and a server reply that arrives while the
 * video is still open. watch sets the reward the next video gives, clicks the button and returns
 * the dialog that follows. button and tipClose read the screen's state after each step. Each test
 * begins from setUp's fresh device.
 */
package mobi.melvevo.hidevpn;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import net.frederico.showtipsview.ShowTipsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's rewarded video for the free users the server allows. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Before
    public void setUp() {
        AppHost.newDevice();
    }

    private static int button(MainActivity main) {
        // Returns the button layout's visibility, which these tests expect to be View.VISIBLE or
        // View.GONE.
        return main.findViewById(R.id.main_rewarded_video_layout).getVisibility();
    }

    /** The tip overlay's close buttons on the screen (none or one). */
    private static ArrayList<View> tipClose(MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        // Only the decor view's direct children are checked for the overlay, and each overlay
        // found adds its close buttons to the list.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowTipsView) {
                decor.getChildAt(i).findViewsWithText(found, ShowTipsView.CLOSE_BUTTON_TEXT, View.FIND_VIEWS_WITH_TEXT);
            }
        }
        return found;
    }

    /** Watches the video of the main screen's button, which gives this reward, until its dialog. */
    private static AlertDialog watch(final MainActivity main, String type, int amount) throws Exception {
        RewardedVideoAd.setNextReward(type, amount);
        return AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                main.findViewById(R.id.main_rewarded_video_layout).performClick();
            }
        });
    }

    @Test
    public void buttonShowsWithItsTipAndAnMbRewardAddsFreeTraffic() throws Exception {
        ActivityController<MainActivity> controller = MainHost.launch();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, button(main));
        // Runs the main looper's tasks that are due within half a second before the tip is
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Leaving the app and coming back with the tip open brings no second tip.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Exactly one close button remains after the pause and resume.
        assertEquals(1, tipClose(main).size());
        tipClose(main).get(0).performClick();
        assertEquals(0, tipClose(main).size());
        // Closing the tip clears its flag, so the tip is not shown on later launches.
        assertFalse(UserManager.showShowTipRewardedVideo());
        assertEquals("500 MB left", AppHost.text(main, R.id.main_total_traffic_left));

        // An MB reward of 100 raises the 500 MB allowance to 600 MB and hides the button.
        watch(main, "MB", 100);
        assertEquals("You got 100 MB of free traffic.", AppHost.dialogMessage());
        assertEquals("600 MB left", AppHost.text(main, R.id.main_total_traffic_left));
        assertEquals(View.GONE, button(main));
    }

    @Test
    public void codeRewardOpensPaymentWithTheSaleCodeAndTheServerWaitsBeforeTheNextVideo() throws Exception {
        MainActivity main = UserHost.main();
        AlertDialog won = watch(main, "code", 1);
        assertTrue(AppHost.dialogMessage().startsWith("You won the sale code"));
        // The positive button opens payment with the won code, which the enter-code dialog shows
        // and applyCode accepts.
        won.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        PaymentActivity payment = AppHost.follow(PaymentActivity.class);
        String code = payment.getIntent().getStringExtra("tag_sale_code");
        assertEquals(code, UserHost.codeText(UserHost.codeDialog(payment)).getText().toString());
        UserHost.applyCode(payment, code, true);
        // With the code applied, the one-month price reads $1.49.
        assertEquals("$1.49", AppHost.text(payment, R.id.payment_item_one_month_cost));

        // A new main screen after the win still hides the button, so no second video is offered
        // straight away.
        assertEquals(View.GONE, button(UserHost.main()));
    }

    @Test
    public void replyWhileTheVideoIsOpenShowsTheResultOnceWhenItCloses() throws Exception {
        ActivityController<MainActivity> controller = MainHost.launch();
        MainActivity main = controller.get();
        // Dialogs already shown are counted first, so only the ones this test adds are compared.
        int shown = ShadowDialog.getShownDialogs().size();
        // The video stays open for 5000 ms after the click, so the server's reply arrives before
        // it closes.
        RewardedVideoAd.setNextCloseDelay(5000);
        main.findViewById(R.id.main_rewarded_video_layout).performClick();
        AppHost.waitFor("the server's reply", new AppHost.Condition() {
            @Override
            public boolean met() {
                // 600 << 20 is 600 × 1,048,576 = 629,145,600 bytes, the 600 MB the reward brings.
                return VPNApplication.getInstance().getUserManager().getMaxFreeTraffic() == 600 << 20;
            }
        });
        // No dialog appears while the video is open.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Advancing 5 s closes the video, and only then does the result dialog show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("You got 100 MB of free traffic.", AppHost.dialogMessage());
        assertEquals("600 MB left", AppHost.text(main, R.id.main_total_traffic_left));
        controller.pause().resume();
        // The pause and resume add no dialog, so the result shows once: shown + 1 in all.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
