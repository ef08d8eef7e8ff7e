/*
 * Drives in-app billing through IabHelper for one activity. setupPayment connects asynchronously,
 * then registers a purchases-updated receiver and queries the inventory. The inventory callback
 * records each owned purchase and consumes the owned consumable items one at a time, then marks
 * the monthly subscription valid. Purchases started with buyItemConsumeItem or
 * subscribeMonthlyItem finish in mPurchaseFinishedListener. It checks the payload against the app
 * UUID, then either marks the purchase valid or starts consuming it. The activity must forward
 * onActivityResult here and call destroyPayment at the end, after which the pending callbacks
 * return early.
 */
package mobi.melvevo.hidevpn.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.melvevo.hidevpn.core.AppTracker;
import mobi.melvevo.hidevpn.util.IabBroadcastReceiver;
import mobi.melvevo.hidevpn.util.IabHelper;
import mobi.melvevo.hidevpn.util.IabResult;
import mobi.melvevo.hidevpn.util.Inventory;
import mobi.melvevo.hidevpn.util.Purchase;
import mobi.melvevo.hidevpn.util.SkuDetails;

public class PaymentManager {
    /**
     * The request code given to both purchase flows; the activity must pass its results on through
     * onActivityResult.
     */
    public static final int RC_REQUEST = 10001;
    private static final String TAG = "PaymentManager";
    private Activity mActivity;
    private OnPaymentListener mOnPaymentListener;
    private IabBroadcastReceiver.IabBroadcastListener mBroadcastListener;

    /**
     * One entry is appended per putPurchase call with no duplicate check, so querying the
     * inventory again adds a second entry for the same purchase unless clearPurchases runs first.
     */
    private ArrayList<PurchaseStatus> listPurchaseStatus;
    /**
     * Becomes true only after setup succeeded and the receiver was registered.
     */
    private boolean isPaymentValid;
    /**
     * Becomes true once an inventory query succeeds.
     */
    private boolean isPaymentDetailValid;
    /**
     * Becomes true when setup ends, whether it succeeded or failed.
     */
    private boolean isPaymentSetupCompleted;
    private IabHelper mIabHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Stays null until the first successful inventory query; getSkuDetail before then throws.
     */
    @Nullable
    private HashMap<String, SkuDetails> mapSkuDetails;
    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // mIabHelper is null after destroyPayment, so a late result is ignored.
            if (mIabHelper == null) return;
            if (result.isFailure()) {
                mOnPaymentListener.onPaymentMessage("Failed to query inventory: " + result);
                return;
            }
            // Set before the SKU details are filled, and only on a successful query.
            isPaymentDetailValid = true;
            //  fill sku details
            fillSkuDetails(inventory);
            //Place Purchase in array to query valid purchase when user buy item/subscription
            //Start check valid
            //Query app platform for valid purchase
            List<Purchase> owned = new ArrayList<>();
            // Each owned consumable is recorded, marked processing and queued; it stays processing
            // until its consume finishes.
            for (String itemSku : Payment.LIST_CONSUME_SKUS) {
                Purchase purchase = inventory.getPurchase(itemSku);
                if (purchase != null) {
                    putPurchase(purchase);
                    startCheckValidPurchase(purchase);
                    owned.add(purchase);
                }

            }
            // Consumption goes one item at a time through consumeOwned rather than in parallel.
            consumeOwned(owned);
            // The subscription is not consumed, so it is marked valid at once.
            Purchase subscriptionPurchase = inventory.getPurchase("mobi.melvevo.cloudvpn.subscribe_monthly");
            if (subscriptionPurchase != null) {
                AppTracker.log(TAG, "Subscription monthly :\n" + subscriptionPurchase);
                putPurchase(subscriptionPurchase);

                successCheckValidPurchase(subscriptionPurchase);
            }

            // Runs after the consumes have only been started, so they may still be in progress
            // when the listener hears of completion.
            mOnPaymentListener.onQueryCompleted();
        }
    };
    // Callback for when a consume is finished
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;
            // Success marks the purchase valid by order id. Failure resets the first entry with
            // the same SKU, so two entries sharing a SKU can be told apart only on success.
            if (result.isSuccess()) {
                successCheckValidPurchase(purchase);
                AppTracker.log(TAG, "consume success : " + purchase);
                mOnPaymentListener.onPaymentConsumeSuccess(purchase);
            } else {
                failCheckValidPurchase(purchase);
                mOnPaymentListener.onPaymentMessage("Error while consuming: " + result);
            }
        }
    };

    /** Consumes the owned items one after the other: the store runs one operation at a time. */
    private void consumeOwned(final List<Purchase> owned) {
        // Empty list ends the chain.
        if (owned.isEmpty()) return;
        // Removes the head, so the list shrinks by one on each round. For owned [A, B], A is
        // consumed first; its callback starts B, and B's callback finds the list empty.
        Purchase purchase = owned.remove(0);
        try {
            mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    mConsumeFinishedListener.onConsumeFinished(purchase, result);
                    // Continues only if not disposed, so destroyPayment stops the chain after the
                    // current item.
                    if (mIabHelper != null) consumeOwned(owned);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException ex) {
            // On this error the remaining items are never consumed, and the failed item stays
            // marked processing.
            mOnPaymentListener.onPaymentMessage("Error consuming : " + purchase.getSku());
        }
    }

    /**
     * The constructor only stores its arguments; nothing connects until setupPayment is called.
     */
    public PaymentManager(Activity activity, IabBroadcastReceiver.IabBroadcastListener broadcastListener, OnPaymentListener listener) {
        mActivity = activity;
        mOnPaymentListener = listener;
        mBroadcastListener = broadcastListener;
        listPurchaseStatus = new ArrayList<>();
    }

    public void setupPayment() {
        //Connect to Payment services
        try {
            String CTY_LICENSE = "normal";
            //TODO: Insert current developer license key
            String base64EncodedPublicKeyNoEncryptPro = "YOUR_BASE64_PUBLIC_KEY_PRO";
            String base64EncodedPublicKeyNormal = "YOUR_BASE64_PUBLIC_KEY";
            // With CTY_LICENSE equal to "normal" in any letter case, the normal key is used; any
            // other value picks the Pro key.
            String base64LicenseKey = !CTY_LICENSE.equalsIgnoreCase("normal") ? base64EncodedPublicKeyNoEncryptPro : base64EncodedPublicKeyNormal;
            // Create the helper, passing it our context and the public key to verify signatures with
            mIabHelper = new IabHelper(mActivity, base64LicenseKey);
            // enable debug logging (for a production application, you should set this to false).
            mIabHelper.enableDebugLogging(true);
            // Resetting the flags before the asynchronous start means callers see "not ready"
            // until the callback runs.
            isPaymentValid = false;
            isPaymentDetailValid = false;
            isPaymentSetupCompleted = false;
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // Set before the result is checked, so callers learn that setup finished even
                    // when it failed.
                    isPaymentSetupCompleted = true;
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        isPaymentValid = false;
                        AppTracker.error(TAG, "Payment setup failed");
                        mOnPaymentListener.onPaymentSetupFailed("Payment setup failed");
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mIabHelper == null) return;
                    // BroadcastReceiver for get notify purchase information once user buyed item
                    // The receiver must be registered after IabHelper is setup, but before the inventory query.
                    mBroadcastReceiver = new IabBroadcastReceiver(mBroadcastListener);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // Registered on the activity, so destroyPayment must unregister it before the
                    // activity goes away.
                    mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
                    // The listener is told before isPaymentValid becomes true, so calling
                    // isPaymentValid() inside onPaymentSetupCompleted still returns false.
                    mOnPaymentListener.onPaymentSetupCompleted();
                    isPaymentValid = true;
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    queryInventory();
                }
            });
        } catch (Exception e) {
            // Finished, though failed, as in the setup callback.
            isPaymentSetupCompleted = true;
            isPaymentValid = false;
            AppTracker.error(TAG, "Payment setup failed");
            mOnPaymentListener.onPaymentSetupFailed("Payment setup failed");
        }
    }

    /**
     * Asks for SKU details as well as owned purchases. It needs a finished setup, and a busy
     * helper is reported as a setup failure.
     */
    public void queryInventory() {
        try {
            //Query list item and subscription purchased
            mIabHelper.queryInventoryAsync(true, Payment.LIST_CONSUME_SKUS, Payment.LIST_SUBSCRIPTION_SKUS, mGotInventoryListener);

        } catch (IabHelper.IabAsyncInProgressException e) {
            AppTracker.error(TAG, "Error querying inventory. Another async operation in progress.");
            mOnPaymentListener.onPaymentSetupFailed("Error querying inventory. Another async operation in progress.");
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether the helper handled the result. It dereferences mIabHelper directly, so
        // it is only usable between setupPayment and destroyPayment.
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Developer payload check; the payload of the purchase must be the one sent when initiating the purchase.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        String expectedPayload = VPNApplication.getUUID();
        // A null UUID rejects every purchase. Otherwise the purchase's payload must equal the UUID
        // that the purchase flows send.
        return expectedPayload != null && expectedPayload.equals(payload);
    }

    public void subscribeMonthlyItem(String idItem) {
        // The UUID sent here is what verifyDeveloperPayload later expects back.
        String payload = VPNApplication.getUUID();
        try {
            mIabHelper.launchSubscriptionPurchaseFlow(mActivity, idItem, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            mOnPaymentListener.onPaymentMessage("Error launching purchase flow. Another async operation in progress.");
        }
    }

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            AppTracker.log(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;
            if (result.isFailure()) {
                // Handle error
                mOnPaymentListener.onPaymentMessage("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                mOnPaymentListener.onPaymentMessage("Error purchasing. Authenticity verification failed.");
                return;
            }
            putPurchase(purchase);
            // The monthly subscription is valid at once. Any other SKU is treated as a consumable:
            // it is marked processing, reported as a success, then consumed, and it becomes valid
            // only when mConsumeFinishedListener sees the consume succeed.
            switch (purchase.getSku()) {
                case "mobi.melvevo.cloudvpn.subscribe_monthly":
                    successCheckValidPurchase(purchase);
                    AppTracker.log(TAG, "Buy subscription success!");
                    mOnPaymentListener.onPaymentSuccess(purchase);
                    break;
                default:
                    // Consume item purchased
                    try {
                        startCheckValidPurchase(purchase);
                        AppTracker.log(TAG, "Buy item success : " + purchase);
                        // onPaymentSuccess fires before the consume has even started, so a failed
                        // consume later comes as a separate message.
                        mOnPaymentListener.onPaymentSuccess(purchase);

                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // If the consume cannot start, the entry stays marked processing and
                        // isAnyPaymentInQuery keeps returning true.
                        mOnPaymentListener.onPaymentMessage("Error consuming item. Another async operation in progress.");
                    }
                    break;
            }
        }
    };

    /**
     * Same payload rule as subscribeMonthlyItem; the result arrives in mPurchaseFinishedListener.
     */
    public void buyItemConsumeItem(String idItem) {
        String payload = VPNApplication.getUUID();
        try {
            mIabHelper.launchPurchaseFlow(mActivity, idItem, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            mOnPaymentListener.onPaymentMessage("Error launching purchase flow. Another async operation in progress.");
        }
    }

    public void destroyPayment() {
        if (mBroadcastReceiver != null) mActivity.unregisterReceiver(mBroadcastReceiver);
        if (mIabHelper != null) {
            try {
                // disposeWhenFinished lets a running operation end before release; nulling
                // mIabHelper then makes every pending callback return early.
                mIabHelper.disposeWhenFinished();
                mIabHelper = null;
            } catch (Exception e) {
                mOnPaymentListener.onPaymentMessage("Payment dispose error!");
            }
        }

    }

    private void fillSkuDetails(Inventory inventory) {
        // A fresh map replaces the old one on each query. It is keyed by subscription SKUs first,
        // then consumables, so a SKU in both lists takes its consumable details.
        mapSkuDetails = new HashMap<>();
        for (String sku : Payment.LIST_SUBSCRIPTION_SKUS) {
            mapSkuDetails.put(sku, inventory.getSkuDetails(sku));
        }
        for (String sku : Payment.LIST_CONSUME_SKUS) {
            mapSkuDetails.put(sku, inventory.getSkuDetails(sku));
        }
    }

    SkuDetails getSkuDetail(String skuProductId) {
        // Package-private accessor. It throws if called before the first successful inventory
        // query.
        return mapSkuDetails.get(skuProductId);
    }

    private void putPurchase(Purchase p) {
        listPurchaseStatus.add(new PurchaseStatus(p));
    }

    /**
     * Matches by order id and marks only the first matching entry.
     */
    private void startCheckValidPurchase(@NonNull Purchase purchase) {
        for (PurchaseStatus ps : listPurchaseStatus) {
            if (purchase.getOrderId().equals(ps.purchase.getOrderId())) {
                ps.isProcessing = true;
                break;
            }
        }
    }

    private void successCheckValidPurchase(@NonNull Purchase purchase) {
        for (PurchaseStatus ps : listPurchaseStatus) {
            if (purchase.getOrderId().equals(ps.purchase.getOrderId())) {
                ps.isProcessing = false;
                ps.isValid = true;
                break;
            }
        }
    }

    /**
     * Matches by SKU, not order id, and updates only the first entry with that SKU.
     */
    private void failCheckValidPurchase(@NonNull Purchase purchase) {
        for (PurchaseStatus ps : listPurchaseStatus) {
            if (purchase.getSku().equals(ps.purchase.getSku())) {
                ps.isProcessing = false;
                ps.isValid = false;
                break;
            }
        }
    }

    /**
     * True while any recorded purchase is waiting on a consume.
     */
    public boolean isAnyPaymentInQuery() {
        for (PurchaseStatus ps : listPurchaseStatus) {
            if (ps.isProcessing) return true;
        }
        return false;
    }

    public boolean containSaleItem() {
        for (PurchaseStatus ps : listPurchaseStatus) {
            // Only valid purchases count; a SKU containing "sale20" or "sale50" anywhere in it
            // matches.
            if (ps.isValid && (ps.purchase.getSku().contains("sale20") || ps.purchase.getSku().contains("sale50")))
                return true;
        }
        return false;
    }

    /**
     * Joins the original JSON of the valid purchases into an array. Two valid purchases give
     * "[a,b]", and none gives "[]".
     */
    public String getPurchasesJsonData() {
        String jsonPurchasesData = "[";
        for (PurchaseStatus ps : listPurchaseStatus) {
            if (ps.isValid) {
                jsonPurchasesData += ps.purchase.getOriginalJson() + ",";
            }
        }
        // Removes the trailing comma left by the loop; when nothing was added, the string is just
        // "[" and stays unchanged.
        if (jsonPurchasesData.endsWith(",")) {
            jsonPurchasesData = jsonPurchasesData.substring(0, jsonPurchasesData.length() - 1);
        }
        return jsonPurchasesData + "]";
    }

    /**
     * Only empties the local status list; nothing is changed in the store.
     */
    public void clearPurchases() {
        listPurchaseStatus.clear();
    }

    public boolean isPaymentValid() {
        return isPaymentValid;
    }

    public boolean isPaymentDetailValid() {
        return isPaymentDetailValid;
    }

    public boolean isPaymentSetupCompleted() {
        return isPaymentSetupCompleted;
    }

}
