/*
 * Robolectric tests of free-traffic accounting. Byte counts reported through VpnStatus accumulate
 * in TrafficCount, and MainActivity shows the megabytes left of a 500 MB allowance. Usage is
 * pushed to the server at most once a minute, and a VIP suggestion appears when little traffic is
 * left. Each test starts on a new device, and MainHost is reset after it.
 */
package mobi.melvevo.hidevpn;

import android.app.Application;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.user.TrafficCount;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The free traffic a free user has used and has left. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /**
     * MB is a long, so products such as 410 * MB are computed in long arithmetic.
     */
    private static final long MB = 1024 * 1024;

    private Application app;
    private UserManager userManager;

    @Before
    public void setUp() {
        app = AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
    }

    @After
    public void tearDown() {
        MainHost.reset();
    }

    @Test
    public void byteCountsAddToTheTrafficUsedAndMainShowsTheMegabytesLeft() throws Exception {
        MainActivity main = MainHost.start();
        assertEquals(app.getString(R.string.my_main_activity_total_traffic, 500), AppHost.text(main, R.id.main_total_traffic_left));
        // The counts are running totals, not increments. The second call ends at 50 + 15 = 65 MB
        // rather than adding up to 105 MB, so 500 - 65 = 435 MB are left.
        VpnStatus.updateByteCount(30 * MB, 10 * MB);
        VpnStatus.updateByteCount(50 * MB, 15 * MB);
        AppHost.idle();
        assertEquals(65 * MB, TrafficCount.getTraffic());
        assertEquals(app.getString(R.string.my_main_activity_total_traffic, 435), AppHost.text(main, R.id.main_total_traffic_left));
    }

    @Test
    public void usageIsPushedAtMostOnceAMinuteAndNearTheCapTheNextStartSuggestsVip() throws Exception {
        MainHost.start();
        // Only 410 MB reaches the server, so the next start shows 500 - 410 = 90 MB left. That is
        // inside the last 100 MB, so the VIP suggestion dialog is showing.
        VpnStatus.updateByteCount(410 * MB, 0);
        VpnStatus.updateByteCount(420 * MB, 0);
        // The next start's login answer carries the server's total: only the first count got there.
        MainActivity main = MainHost.start();
        assertEquals(410 * MB, userManager.getUserDetail().getTotalUse());
        assertEquals(app.getString(R.string.my_main_activity_total_traffic, 90), AppHost.text(main, R.id.main_total_traffic_left));
        AlertDialog suggestion = AppHost.dialog();
        assertTrue(suggestion.isShowing());
        suggestion.findViewById(R.id.vip_suggestion_buy_vip).performClick();
        AppHost.started(PaymentActivity.class);

        // A minute later the next count is pushed again.
        VPNApplication.getInstance().getPreferences().edit().putLong(
                TrafficCount.TAG_LAST_TIME_PUSH_TRAFFIC_USED, System.currentTimeMillis() - 60 * 1000L).commit();
        // With the last push backdated by 60 seconds, this count is pushed. The server's total
        // then reads 420 MB, not the 430 of this count.
        VpnStatus.updateByteCount(430 * MB, 0);
        MainHost.start();
        assertEquals(420 * MB, userManager.getUserDetail().getTotalUse());
    }

    /** The suggestion is due from 100 MB before the cap (250 MB until the server sets one), never for VIP. */
    @Test
    public void vipIsSuggestedFromAHundredMegabytesBeforeTheCapToFreeUsersOnly() {
        // With no cap from the server the warning starts at 250 - 100 = 150 MB. At 149 MB there is
        // no warning, and one more MB reaches the mark.
        TrafficCount.addTraffic(149 * MB);
        assertFalse(userManager.isWarningTrafficLeft());
        TrafficCount.addTraffic(MB);
        assertTrue(userManager.isWarningTrafficLeft());
        // A detail whose isvip is USER_VIP_EXPIRE counts as VIP, so the same 150 MB no longer
        // gives a warning.
        UserDetail vip = new UserDetail();
        vip.setIsvip(UserManager.USER_VIP_EXPIRE);
        userManager.setUserDetail(vip);
        assertFalse(userManager.isWarningTrafficLeft());
    }
}
