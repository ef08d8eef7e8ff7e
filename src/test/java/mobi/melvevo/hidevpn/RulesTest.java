/*
 * Checks rules other code relies on: the AESCrypt text form, the tag a GET request passes to its
 * listener, that a VIP's byte count pushes no usage, and AppConfig's domain and completion
 * listeners. setUp keeps the fresh device's context for the cipher. tearDown puts VpnStatus back
 * to not connected, so no test leaves a VPN state to the next.
 */
package mobi.melvevo.hidevpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import de.blinkt.openvpn.core.VPNApplication;
import de.blinkt.openvpn.core.VpnStatus;
import mobi.melvevo.hidevpn.core.AppConfig;
import mobi.melvevo.hidevpn.crypto.AESCrypt;
import mobi.melvevo.hidevpn.database.user.UserDetail;
import mobi.melvevo.hidevpn.loading.LoadingActivity;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.TrafficCount;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: the request cipher and tags, the usage push and the app config. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The cipher is handed this context; a context that reports another package name must not read
     * its output.
     */
    private Context app;

    @Before
    public void setUp() {
        app = AppHost.newDevice();
    }

    @After
    public void tearDown() {
        VpnStatus.updateStateString("NOTCONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void cipherIsUrlSafeWithARandomIvAndOnlyItsPackageReadsIt() throws Exception {
        // The text mixes a non-ASCII letter with &, =, quotes and brackets, so any change in
        // encoding during the round trip would show.
        String plain = "uuid=ü-1&jsonpurchasedata=[{\"a\":\"b=c&d\"}]";
        String once = AESCrypt.encrypt(app, plain);
        assertEquals(plain, AESCrypt.decrypt(app, once));
        // A second encryption of the same text differs, which requires a fresh IV each time.
        assertNotEquals(once, AESCrypt.encrypt(app, plain));
        // Only the URL-safe Base64 alphabet is used, with no '=' padding, so the text can go into
        // a query without escaping.
        assertTrue(once.matches("[A-Za-z0-9_-]+"));
        // The decoded bytes are whole 16-byte AES blocks.
        assertEquals(0, Base64.getUrlDecoder().decode(once).length % 16);

        // The same app context, but it reports another package name.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertRefused(other, once, plain);
        char[] tampered = once.toCharArray();
        // The fifth character from the end is swapped between 'A' and 'B', so it changes whatever
        // it was and the last block is damaged.
        tampered[tampered.length - 5] = tampered[tampered.length - 5] == 'A' ? 'B' : 'A';
        assertRefused(app, new String(tampered), plain);
    }

    /**
     * Passes when decrypt throws a GeneralSecurityException or returns anything other than the
     * plain text; any other exception fails the test.
     */
    private static void assertRefused(Context context, String data, String plain) {
        try {
            assertNotEquals(plain, AESCrypt.decrypt(context, data));
        } catch (GeneralSecurityException expected) {
            // a wrong key or text mostly breaks the padding
        }
    }

    /** A GET request, like a POST, names itself to its listener by the caller's tag. */
    @Test
    public void getRequestTellsItsListenerItsTag() throws Exception {
        final List<String> tags = new ArrayList<>();
        RequestStringGet.newRequest(new RequestLink(Links.getLinkNotifications()).buildEncrypt(), false,
                "fetch_notification", new RequestListener() {
                    // Each callback records the tag it receives: first the start, then the success
                    // or the failure.
                    public void requestStart(String tag) {
                        tags.add(tag);
                    }

                    public void requestSuccess(String tag, String data) {
                        tags.add(tag);
                    }

                    public void requestFail(String tag, VolleyError error) {
                        tags.add(tag);
                    }
                }).request();
        AppHost.waitFor("the answer", new AppHost.Condition() {
            @Override
            public boolean met() {
                // Two entries mean the start and one outcome.
                return tags.size() == 2;
            }
        });
        // Both entries carry the caller's tag, not the link.
        assertEquals(Arrays.asList("fetch_notification", "fetch_notification"), tags);
    }

    /** The once-a-minute rule for free users is TrafficTest's. */
    @Test
    public void usageIsNeverPushedForVip() {
        SharedPreferences preferences = VPNApplication.getInstance().getPreferences();
        // 61 s before now is past the one-minute gap, so a free user would be due a push.
        long aMinuteAgo = System.currentTimeMillis() - 61 * 1000;
        preferences.edit().putLong(TrafficCount.TAG_LAST_TIME_PUSH_TRAFFIC_USED, aMinuteAgo).apply();
        UserDetail vip = new UserDetail();
        vip.setIsvip(UserManager.USER_VIP_SUBSCRIPTION);
        VPNApplication.getInstance().getUserManager().setUserDetail(vip);
        // Counting 3000 bytes in must leave the stored time unchanged, which shows nothing was
        // pushed.
        VpnStatus.updateByteCount(3000, 0);
        assertEquals(aMinuteAgo, preferences.getLong(TrafficCount.TAG_LAST_TIME_PUSH_TRAFFIC_USED, 0));
    }

    @Test
    public void appConfigHasTheBundledDomainAndTellsListenersWhenTheFetchEnds() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        AppConfig config = new AppConfig(loading);
        // The domain built into the app is there before any fetch.
        assertEquals("http://203.0.113.10", config.getLocalDomain());
        final int[] told = new int[1];
        AppConfig.OnCompletedListener listener = new AppConfig.OnCompletedListener() {
            @Override
            public void onCompleted() {
                told[0]++;
            }
        };
        // Registered before the fetch, so it is told once when the fetch ends.
        config.registerOnCompletedListener("early", listener);
        config.fetchConfig(loading);
        AppHost.idle();
        assertEquals(1, told[0]);
        // A listener registered after the fetch has ended is told at once, so the same listener
        // under a second key brings the count to 2.
        config.registerOnCompletedListener("late", listener);
        assertEquals(2, told[0]);
    }
}
