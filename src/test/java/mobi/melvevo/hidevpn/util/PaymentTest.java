/*
 * Robolectric tests of the VIP payment screen reached from main's buy-VIP button. They cover plan
 * prices, purchases through the replaceable static IabHelper.store, VIP days carried by a
 * signed-in account to another device, the subscription, and invite or promotion codes that give a
 * sale. To buy, a test installs a PayingStore, whose buy returns a purchase JSON with a fresh
 * order id. The test then waits until UserManager reports VIP. tearDown restores a plain Store and
 * signs out, so neither the static store nor the Firebase account carries into the next test.
 */
package mobi.melvevo.hidevpn.util;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.blinkt.openvpn.core.VPNApplication;
import mobi.melvevo.hidevpn.AppHost;
import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.UserHost;
import mobi.melvevo.hidevpn.core.MainActivity;
import mobi.melvevo.hidevpn.payment.PaymentActivity;
import mobi.melvevo.hidevpn.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The VIP screen from the main screen's buy-VIP button, purchases and promotion codes. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private UserManager userManager;
    /**
     * One instance per test. Its bought and owned fields let a test read the last SKU bought and
     * load purchases that are owned before the app starts.
     */
    private final PayingStore store = new PayingStore();

    /** A store that sells: each purchase succeeds with a new order. */
    static class PayingStore extends IabHelper.Store {
        /**
         * The SKU of the latest buy call; used to check that a sale purchase chose the discounted
         * product.
         */
        String bought;
        final List<String> owned = new ArrayList<String>();

        @Override
        List<String> getPurchases(String itemType) {
            // Only in-app items come from owned; other item types fall back to the base Store.
            return itemType.equals(IabHelper.ITEM_TYPE_INAPP) ? owned : super.getPurchases(itemType);
        }

        @Override
        String buy(String itemType, String sku, String developerPayload) {
            bought = sku;
            // The orderId is random, so every purchase is a new order. The developerPayload is
            // echoed back as given, which lets a subclass forge a payload from another device.
            return "{\"orderId\":\"GPA." + UUID.randomUUID() + "\",\"packageName\":\"mobi.melvevo.hidevpn\",\"productId\":\""
                    + sku + "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                    + "\",\"purchaseToken\":\"token\"}";
        }
    }

    @Before
    public void setUp() {
        AppHost.newDevice();
        userManager = VPNApplication.getInstance().getUserManager();
    }

    @After
    public void tearDown() {
        // IabHelper.store is static, so it is put back to a plain Store. With that store a
        // purchase ends in an "Error purchasing" alert, as the first test shows.
        IabHelper.store = new IabHelper.Store();
        FirebaseAuth.getInstance().signOut();
    }

    private static PaymentActivity payment() throws Exception {
        return UserHost.open(UserHost.main(), R.id.main_vpn_buy_vip, PaymentActivity.class);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Clicks the plan's button in the paying store and waits until the server has made the user VIP. */
    private void buy(PaymentActivity payment, int button) throws Exception {
        // The paying store is installed only here, so a test that opens the screen without buying
        // keeps the failing default store.
        IabHelper.store = store;
        payment.findViewById(button).performClick();
        AppHost.waitFor("the VIP", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.isVip();
            }
        });
    }

    @Test
    public void buyVipShowsThePlansAndTheErrorOfAnUnpaidOrForeignPurchase() throws Exception {
        final PaymentActivity payment = payment();
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_list_item));
        assertEquals("$2.99", AppHost.text(payment, R.id.payment_item_one_month_cost));
        assertEquals("$6.99", AppHost.text(payment, R.id.payment_item_three_month_cost));
        assertEquals("$1.99", AppHost.text(payment, R.id.payment_subscription_monthly_cost));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_free_user_tut));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_user_layout_login));

        // No paying store is set yet, so this purchase fails and an alert opens.
        AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                payment.findViewById(R.id.payment_item_one_month_cost_per_month).performClick();
            }
        });
        assertTrue(AppHost.dialogMessage().startsWith("Error purchasing"));

        // This store buys but echoes "another device" as the payload. The app's payload check then
        // fails with an authenticity error and grants no VIP.
        IabHelper.store = new PayingStore() {
            @Override
            String buy(String itemType, String sku, String developerPayload) {
                return super.buy(itemType, sku, "another device");
            }
        };
        AppHost.nextDialog(new Runnable() {
            @Override
            public void run() {
                payment.findViewById(R.id.payment_item_one_month_cost_per_month).performClick();
            }
        });
        assertEquals("Error purchasing. Authenticity verification failed.", AppHost.dialogMessage());
        assertFalse(userManager.isVip());
    }

    @Test
    public void signedInPurchaseGivesVipDaysThatTheAccountHasOnAnotherDeviceUntilSignOut() throws Exception {
        PaymentActivity payment = payment();
        // Signing in first makes the purchase belong to the pay1 account, so it can be found again
        // from another device.
        UserHost.signIn(payment, R.id.payment_user_login, Activity.RESULT_OK, UserHost.account("pay1"));
        AppHost.waitFor("the account's data", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.isLogin();
            }
        });
        assertEquals("pay1@example.com", AppHost.text(payment, R.id.payment_user_email));
        buy(payment, R.id.payment_item_one_month_cost_per_month);
        // The one-month plan gives 30 days.
        assertEquals("VIP: 30 days left", AppHost.text(payment, R.id.payment_vip_left));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_item_one_month_cost_per_month_buyed));

        // A new device with Firebase signed out has no VIP of its own. Signing in as pay1 must
        // bring back the 30 days bought on the first device and hide the rewarded-video section,
        // which VIP users do not get.
        AppHost.newDevice();
        FirebaseAuth.getInstance().signOut();
        MainActivity main = UserHost.main();
        assertFalse(userManager.isVip());
        UserHost.signIn(main, R.id.drawer_login_button, Activity.RESULT_OK, UserHost.account("pay1"));
        AppHost.waitFor("the account's VIP", new AppHost.Condition() {
            @Override
            public boolean met() {
                return userManager.isVip();
            }
        });
        assertEquals(View.VISIBLE, visibility(main, R.id.main_uservip_detail));
        assertEquals("VIP: 30 days left", AppHost.text(main, R.id.main_upgrade_vip));
        assertEquals(View.GONE, visibility(main, R.id.main_rewarded_video_layout));

        // Signing out returns to the device's own record, which has no VIP, so main shows the
        // free-user detail again.
        main.findViewById(R.id.drawer_logout).performClick();
        AppHost.idle();
        assertFalse(userManager.isVip());
        assertEquals(View.VISIBLE, visibility(main, R.id.main_userfree_detail));
        assertEquals(View.GONE, visibility(main, R.id.main_uservip_detail));
    }

    @Test
    public void subscriptionShowsTheSubscriptionText() throws Exception {
        PaymentActivity payment = payment();
        buy(payment, R.id.payment_subscription_monthly_cost_per_month);
        assertEquals("VIP: monthly subscription", AppHost.text(payment, R.id.payment_vip_left));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_subscription_monthly_cost_per_month_subscribed));
        assertEquals(View.GONE, visibility(payment, R.id.payment_subscription_monthly_cost_per_month));
    }

    @Test
    public void friendsInviteCodeGivesTheSaleOnEachVisitUntilAPurchaseUsesItUp() throws Exception {
        // friendCode starts the app on one device to read its invite code, then moves to a new
        // device, so the code belongs to another user.
        String friendCode = UserHost.friendCode();
        PaymentActivity payment = payment();
        payment.findViewById(R.id.payment_enter_code).performClick();
        UserHost.applyCode(payment, friendCode, true);
        assertTrue(AppHost.text(payment, R.id.payment_sale_code_desc).contains(friendCode));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_item_one_month_sale_off));
        assertEquals(View.VISIBLE, visibility(payment, R.id.payment_item_three_month_sale_off));
        // The friend's code takes 20% off each plan: 2.99 × 0.8 = 2.392 shows as $2.39, and 6.99 ×
        // 0.8 = 5.592 shows as $5.59.
        assertEquals("$2.39", AppHost.text(payment, R.id.payment_item_one_month_cost));
        assertEquals("$2.99", AppHost.text(payment, R.id.payment_item_one_month_default_cost));
        assertEquals("$5.59", AppHost.text(payment, R.id.payment_item_three_month_cost));

        // A second visit shows the sale without the code being typed again, so the code was kept.
        // The wait covers its check against the server.
        final PaymentActivity again = payment();
        AppHost.waitFor("the kept code's sale", new AppHost.Condition() {
            @Override
            public boolean met() {
                return visibility(again, R.id.payment_sale_code_layout) == View.VISIBLE;
            }
        });
        buy(again, R.id.payment_item_one_month_cost_per_month);
        // The sale purchase uses the discounted SKU ending in sale20. Afterwards the kept code is
        // cleared and the sale layout hidden, so the code is used up.
        assertEquals("mobi.melvevo.cloudvpn.consume_1_month_sale20", store.bought);
        assertNull(userManager.getCurrentPromoCode());
        assertEquals(View.GONE, visibility(again, R.id.payment_sale_code_layout));
    }

    @Test
    public void invalidCodeReopensTheDialogWithTheServersMessage() throws Exception {
        PaymentActivity payment = payment();
        payment.findViewById(R.id.payment_enter_code).performClick();
        // With sale false, applyCode only idles. The codeDialog call below then waits for the
        // dialog to reopen with the typed text and the server's message as the field error.
        UserHost.applyCode(payment, "NOPE42", false);
        View dialog = UserHost.codeDialog(payment);
        assertEquals("NOPE42", UserHost.codeText(dialog).getText().toString());
        TextInputLayout layout = dialog.findViewById(R.id.dialog_enter_promo_code_layout_enter_code);
        assertEquals("Invalid code", layout.getError().toString());
        assertEquals(View.GONE, visibility(payment, R.id.payment_sale_code_layout));
    }

    @Test
    public void itemsOwnedButNotYetConsumedAreConsumedAtStartAndCredited() throws Exception {
        // Two purchases are owned before start, both carrying this device's UUID as payload. At
        // startup main consumes and credits them: 30 + 90 = 120 days.
        IabHelper.store = store;
        store.owned.add(store.buy(IabHelper.ITEM_TYPE_INAPP, "mobi.melvevo.cloudvpn.consume_1_month", VPNApplication.getUUID()));
        store.owned.add(store.buy(IabHelper.ITEM_TYPE_INAPP, "mobi.melvevo.cloudvpn.consume_3_month", VPNApplication.getUUID()));
        MainActivity main = UserHost.main();
        assertEquals("VIP: 120 days left", AppHost.text(main, R.id.main_upgrade_vip));
    }
}
