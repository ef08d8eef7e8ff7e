/*
 * The VIP screen: the user's state (sign-in or email, VIP days left or subscription), the store's
 * plans with their prices, and the promotion code that puts the 1- and 3-month plans on sale.
 * PaymentManager runs the billing with this screen as its listener; BaseActivity signs in and
 * fetches the user data, which is fetched again after each purchase so the server credits it.
 */
package mobi.melvevo.hidevpn.payment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.android.gms.common.SignInButton;
import com.google.gson.Gson;

import mobi.melvevo.hidevpn.R;
import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.core.BaseActivity;
import mobi.melvevo.hidevpn.database.reward.RewardDetail;
import mobi.melvevo.hidevpn.database.reward.RewardObject;
import mobi.melvevo.hidevpn.request.Links;
import mobi.melvevo.hidevpn.request.RequestLink;
import mobi.melvevo.hidevpn.request.RequestListener;
import mobi.melvevo.hidevpn.request.RequestStringGet;
import mobi.melvevo.hidevpn.user.UserManager;
import mobi.melvevo.hidevpn.util.IabBroadcastReceiver;
import mobi.melvevo.hidevpn.util.Purchase;
import mobi.melvevo.hidevpn.util.SkuDetails;
import mobi.melvevo.hidevpn.util.TimerUtil;

/**
 * The activity itself is passed as all three arguments to PaymentManager, and it is also the click
 * listener for the sign-in and buy buttons. Most callbacks end in refreshViews, which works out
 * every visibility from the current state instead of tracking changes.
 */
public class PaymentActivity extends BaseActivity implements OnPaymentListener,
        IabBroadcastReceiver.IabBroadcastListener, View.OnClickListener {
    private static final String TAG = "PaymentActivity";

    @BindView(R.id.payment_user_layout)
    View userLayout;
    @BindView(R.id.payment_user_layout_login)
    View userLoginLayout;
    @BindView(R.id.payment_user_login)
    SignInButton userLogin;
    @BindView(R.id.payment_user_email)
    TextView userEmail;
    @BindView(R.id.payment_free_user_tut)
    TextView userFreeTut;
    @BindView(R.id.payment_vip_left)
    TextView userExpireTime;
    @BindView(R.id.payment_setup)
    View paymentSetup;
    @BindView(R.id.payment_list_item)
    View listItemPayment;
    @BindView(R.id.payment_setup_error)
    View paymentSetupError;
    @BindView(R.id.payment_user_detail)
    View userDetailLayout;
    @BindView(R.id.payment_user_detail_loading)
    View userDetailLoading;
    @BindView(R.id.payment_item_one_month_cost)
    TextView onemonthCostTextView;
    @BindView(R.id.payment_item_one_month_default_cost)
    TextView onemonthDefaultCostTextView;
    @BindView(R.id.payment_item_one_month_cost_per_month)
    Button onemonthCostPerMonthButton;
    @BindView(R.id.payment_item_one_month_cost_per_month_buyed)
    TextView onemonthSubcribed;
    @BindView(R.id.payment_subscription_monthly_cost)
    TextView monthlyCostTextView;
    @BindView(R.id.payment_subscription_monthly_default_cost)
    TextView monthlyDefaultCostTextView;
    @BindView(R.id.payment_subscription_monthly_cost_per_month)
    Button monthlyCostPerMonthButton;
    @BindView(R.id.payment_subscription_monthly_cost_per_month_subscribed)
    TextView monthlySubcribed;
    @BindView(R.id.payment_item_three_month_cost)
    TextView threemonthCostTextView;
    @BindView(R.id.payment_item_three_month_default_cost)
    TextView threemonthDefaultCostTextView;
    @BindView(R.id.payment_item_three_month_cost_per_month)
    Button threemonthCostPerMonthButton;
    @BindView(R.id.payment_item_three_month_cost_per_month_subscribed)
    TextView threemonthSubcribed;
    @BindView(R.id.payment_sale_code_layout)
    View salecodeLayout;
    @BindView(R.id.payment_item_one_month_sale_off)
    ImageView onemonthSaleOff;
    @BindView(R.id.payment_item_three_month_sale_off)
    ImageView threemonthSaleOff;

    /**
     * Must exist before refreshViews first runs, because both refreshViews and price query it; it
     * is released in onDestroy.
     */
    PaymentManager mPaymentManager;
    /**
     * Set only by onPaymentSetupFailed and never reset, so the setup error stays shown for the
     * life of this screen.
     */
    private boolean isSetupFailed = false;
    /**
     * The SKU postfix ("sale20" or "sale50") and text of the valid promotion code; null while no
     * sale is on.
     */
    private String salePostfix;
    private String saleDesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.trackerScreen(this);
        setContentView(R.layout.activity_payment);
        // Must follow setContentView, or the bindings find no views and throw.
        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.payment_title);

        // The prices before the sale show crossed out.
        onemonthDefaultCostTextView.setPaintFlags(onemonthDefaultCostTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        threemonthDefaultCostTextView.setPaintFlags(threemonthDefaultCostTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The sign-in and buy buttons are wired to onClick by hand, while payment_enter_code
        // reaches the same method through @OnClick.
        userLogin.setOnClickListener(this);
        onemonthCostPerMonthButton.setOnClickListener(this);
        threemonthCostPerMonthButton.setOnClickListener(this);
        monthlyCostPerMonthButton.setOnClickListener(this);

        mPaymentManager = new PaymentManager(this, this, this);
        mPaymentManager.setupPayment();
        // If setup has not completed yet, this first refresh shows the setup progress view and
        // hides the plans. onPaymentSetupCompleted or onPaymentSetupFailed refreshes again later.
        refreshViews();

        // A code kept from an earlier visit is checked again to learn its sale; if it is no
        // longer valid it is dropped.
        if (userManager.getCurrentPromoCode() != null) {
            // With fromUser false, a network failure keeps the stored code and shows nothing, so
            // the next visit checks it again.
            applyCode(userManager.getCurrentPromoCode(), false);
        }
        Intent intent = getIntent();
        // A launch with this action opens the code dialog at once, filled with the tag_sale_code
        // extra (null if absent). It does not wait for the check of the stored code.
        if ("show_dialog_enter_code".equals(intent.getAction())) {
            PromotionCodeDialog.newInstance(intent.getStringExtra("tag_sale_code"), null).show(getSupportFragmentManager(), "enter_code");
        }
    }

    @Override
    protected void onDestroy() {
        mPaymentManager.destroyPayment();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PaymentManager sees the result first; the base class (sign-in) gets the others.
        if (!mPaymentManager.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.payment_enter_code)
    @Override
    public void onClick(View view) {
        // The 1- and 3-month buy buttons resolve their SKU at tap time through saleSku, so a sale
        // applied after the screen opened is used. The monthly subscription always uses its
        // regular SKU.
        switch (view.getId()) {
            case R.id.payment_enter_code:
                PromotionCodeDialog.newInstance(null, null).show(getSupportFragmentManager(), "enter_code");
                break;
            case R.id.payment_user_login:
                // The sign-in result arrives later through googleSignInCompleted or
                // onAuthenticationFail, and both of those refresh again. This refresh only shows
                // whatever state signInGoogle set at once.
                signInGoogle();
                refreshViews();
                break;
            case R.id.payment_item_one_month_cost_per_month:
                mPaymentManager.buyItemConsumeItem(saleSku(Payment.SKU_CONSUME_1MONTH));
                break;
            case R.id.payment_item_three_month_cost_per_month:
                mPaymentManager.buyItemConsumeItem(saleSku(Payment.SKU_CONSUME_3MONTH));
                break;
            case R.id.payment_subscription_monthly_cost_per_month:
                mPaymentManager.subscribeMonthlyItem(Payment.SKU_SUBSCRIBE_MONTHLY);
                break;
        }
    }

    /**
     * Asks the server whether the code gives a sale. A valid code is kept and its sale shown; an
     * invalid one typed by the user reopens the code dialog with the server's message.
     */
    public void applyCode(final String code, final boolean fromUser) {
        RequestLink requestLink = new RequestLink(Links.getLinkRequestSaleCode());
        requestLink.put("code", code);
        RequestStringGet.newRequest(requestLink.buildEncrypt(), false, "sale_code", new RequestListener() {
            @Override
            public void requestStart(String link) {
            }

            @Override
            public void requestSuccess(String link, String response) {
                AppTracker.log(TAG, "Sale code : " + response);
                // A response that is not RewardObject JSON makes fromJson throw inside this
                // callback.
                RewardObject rewardObject = new Gson().fromJson(response, RewardObject.class);
                if (rewardObject.getError() == 0) {
                    // The sale comes from the first detail of the first data entry, so an error of
                    // 0 with an empty list throws here. For example, with sale "sale20" the
                    // 1-month purchase uses SKU_CONSUME_1MONTH + "_sale20".
                    RewardDetail detail = rewardObject.getData().get(0).getData().get(0);
                    userManager.setCurrentPromoCode(code);
                    salePostfix = detail.getSale();
                    saleDesc = detail.getDesc();
                    refreshViews();
                } else if (fromUser) {
                    PromotionCodeDialog.newInstance(code, rewardObject.getMessage()).show(getSupportFragmentManager(), "enter_code");
                } else {
                    userManager.setCurrentPromoCode(null);
                }
            }

            @Override
            public void requestFail(String link, VolleyError error) {
                // A failed request leaves the stored code untouched, and only a typed code tells
                // the user about the failure.
                if (fromUser) {
                    PromotionCodeDialog.newInstance(code, getString(R.string.network_no_connection)).show(getSupportFragmentManager(), "enter_code");
                }
            }
        }).request();
    }

    /** The SKU to buy for a 1- or 3-month plan: its sale SKU while a sale is on. */
    private String saleSku(String sku) {
        // price's fallback cases match only Payment's SALE constants. A resulting SKU that matches
        // none of them and that the store has not priced gets the 1-month default price.
        return salePostfix == null ? sku : sku + "_" + salePostfix;
    }

    /** The store's price of the SKU once it has given it, else the price the app knows. */
    private String price(String sku) {
        // Store prices are used only once isPaymentDetailValid is true. Before that, or for a SKU
        // the store did not return, the string resources give the price.
        SkuDetails details = mPaymentManager.isPaymentDetailValid() ? mPaymentManager.getSkuDetail(sku) : null;
        if (details != null) return details.getPrice();
        switch (sku) {
            case Payment.SKU_CONSUME_1MONTH_SALE20:
                return getString(R.string.payment_price_one_month_sale20);
            case Payment.SKU_CONSUME_1MONTH_SALE50:
                return getString(R.string.payment_price_one_month_sale50);
            case Payment.SKU_CONSUME_3MONTH:
                return getString(R.string.payment_price_three_month);
            case Payment.SKU_CONSUME_3MONTH_SALE20:
                return getString(R.string.payment_price_three_month_sale20);
            case Payment.SKU_CONSUME_3MONTH_SALE50:
                return getString(R.string.payment_price_three_month_sale50);
            case Payment.SKU_SUBSCRIBE_MONTHLY:
                return getString(R.string.payment_price_monthly);
            // SKU_CONSUME_1MONTH has no case of its own and lands here, as does any unknown SKU.
            default:
                return getString(R.string.payment_price_one_month);
        }
    }

    /** Shows the store's state, the plans (on sale or not) and the user's state. */
    private void refreshViews() {
        boolean isSetupCompleted = mPaymentManager.isPaymentSetupCompleted();
        // There are three states: while setting up only the progress view shows, after a failure
        // only the error shows, and after a completed setup without failure only the plan list
        // shows.
        paymentSetup.setVisibility(isSetupCompleted || isSetupFailed ? View.GONE : View.VISIBLE);
        paymentSetupError.setVisibility(isSetupFailed ? View.VISIBLE : View.GONE);
        listItemPayment.setVisibility(isSetupCompleted && !isSetupFailed ? View.VISIBLE : View.GONE);

        int saleVisibility = salePostfix != null ? View.VISIBLE : View.GONE;
        salecodeLayout.setVisibility(saleVisibility);
        ((TextView) salecodeLayout.findViewById(R.id.payment_sale_code_desc)).setText(saleDesc);
        onemonthSaleOff.setVisibility(saleVisibility);
        threemonthSaleOff.setVisibility(saleVisibility);
        onemonthDefaultCostTextView.setVisibility(saleVisibility);
        threemonthDefaultCostTextView.setVisibility(saleVisibility);
        // The crossed-out regular prices are filled even while hidden. The main price text shows
        // the sale SKU's price whenever a sale is on.
        onemonthDefaultCostTextView.setText(price(Payment.SKU_CONSUME_1MONTH));
        threemonthDefaultCostTextView.setText(price(Payment.SKU_CONSUME_3MONTH));
        onemonthCostTextView.setText(price(saleSku(Payment.SKU_CONSUME_1MONTH)));
        threemonthCostTextView.setText(price(saleSku(Payment.SKU_CONSUME_3MONTH)));
        monthlyCostTextView.setText(price(Payment.SKU_SUBSCRIBE_MONTHLY));

        // VIP days can be extended by buying more; a subscription is bought once.
        boolean hasVipDays = userManager.getVipType() == UserManager.USER_VIP_EXPIRE;
        boolean isSubscribed = userManager.getVipType() == UserManager.USER_VIP_SUBSCRIPTION;
        // A user with VIP days still sees the 1- and 3-month buy buttons next to the bought label;
        // only a subscriber loses a buy button, the monthly one.
        onemonthSubcribed.setVisibility(hasVipDays ? View.VISIBLE : View.GONE);
        threemonthSubcribed.setVisibility(hasVipDays ? View.VISIBLE : View.GONE);
        monthlySubcribed.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);
        monthlyCostPerMonthButton.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);

        // These two flags come from BaseActivity, and either one hides the user details behind the
        // loading view.
        boolean isLoading = isUserAuthenticating || isFetchingUserData;
        userDetailLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        userDetailLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        userLoginLayout.setVisibility(userManager.isAuthenticated() ? View.GONE : View.VISIBLE);
        userLayout.setVisibility(userManager.isAuthenticated() ? View.VISIBLE : View.GONE);
        userEmail.setText(userManager.getUserEmail());
        userFreeTut.setVisibility(userManager.isVip() ? View.GONE : View.VISIBLE);
        userExpireTime.setVisibility(userManager.isVip() ? View.VISIBLE : View.GONE);
        // The expire text is set only for the subscription and VIP-days types. A VIP user of any
        // other type keeps whatever text the view already held.
        if (isSubscribed) {
            userExpireTime.setText(R.string.vip_user_detail_subscription);
        } else if (hasVipDays) {
            userExpireTime.setText(getString(R.string.vip_user_detail, TimerUtil.daysLeft(userManager)));
        }
    }

    /**
     * Sends the valid purchases (and the promotion code, if a sale item is among them) with the
     * user data request, so the server credits them. A consumable still being consumed is not
     * valid yet: its consume's end sends it.
     */
    private void sendUserData() {
        // This early return does not refresh. onPaymentConsumeSuccess calls back here once the
        // consume ends, and that later call sends and refreshes.
        if (mPaymentManager.isAnyPaymentInQuery()) return;
        // The promotion code is sent only with a sale purchase, so the code is cleared after a
        // fetch only when a sale item was credited.
        String promoCode = mPaymentManager.containSaleItem() ? userManager.getCurrentPromoCode() : null;
        requestUserData(userManager.getUserIdToken(), mPaymentManager.getPurchasesJsonData(), promoCode);
        refreshViews();
    }

    private void showMessage(String message) {
        // A dialog cannot attach to a finishing activity, so a billing message that arrives then
        // is dropped.
        if (!isFinishing()) {
            new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        }
    }

    @Override
    public void onPaymentSetupFailed(String message) {
        AppTracker.log(TAG, "onPaymentSetupFailed : " + message);
        isSetupFailed = true;
        refreshViews();
    }

    @Override
    public void onPaymentMessage(String message) {
        AppTracker.log(TAG, "onPaymentMessage : " + message);
        showMessage(message);
    }

    @Override
    public void onPaymentSetupCompleted() {
        refreshViews();
    }

    @Override
    public void onQueryCompleted() {
        refreshViews();
    }

    @Override
    public void onPaymentSuccess(Purchase purchase) {
        AppTracker.log(TAG, "onPaymentSuccess : " + purchase.getSku());
        // Each purchase triggers a send. While a consumable is still being consumed, sendUserData
        // waits for onPaymentConsumeSuccess instead.
        sendUserData();
    }

    @Override
    public void onPaymentConsumeSuccess(Purchase purchase) {
        AppTracker.log(TAG, "onPaymentConsumeSuccess : " + purchase.getSku());
        sendUserData();
    }

    @Override
    public void receivedBroadcast() {
        // The store says the user's purchases changed: query them again.
        AppTracker.log(TAG, "Received broadcast notification. Querying inventory.");
        mPaymentManager.queryInventory();
    }

    @Override
    public void googleSignInCompleted(String token) {
        AppTracker.log(TAG, "googleSignInCompleted");
        // The current purchases go out with the signed-in user's token, so purchases made before
        // signing in are sent for crediting too.
        sendUserData();
    }

    @Override
    public void onFetchUserDataCompleted() {
        AppTracker.log(TAG, "onFetchUserDataCompleted");
        // A sale item was credited, which used the promotion code up.
        if (mPaymentManager.containSaleItem()) {
            // Clearing all three ends the sale at the refresh below: the buy buttons use the
            // regular SKUs again and the sale views hide.
            userManager.setCurrentPromoCode(null);
            salePostfix = null;
            saleDesc = null;
        }
        refreshViews();
    }

    @Override
    public void onFetchUserDataFailed(String error) {
        AppTracker.log(TAG, "onFetchUserDataFailed : " + error);
        // Refreshes first, so the loading view is gone before the error dialog shows.
        refreshViews();
        showMessage(error);
    }

    @Override
    public void onUserDataCleared() {
        refreshViews();
    }

    @Override
    public void onAuthenticationFail(String error) {
        AppTracker.log(TAG, "onAuthenticationFail : " + error);
        refreshViews();
    }
}
