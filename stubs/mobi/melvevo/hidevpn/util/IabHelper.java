/*
 * Stand-in for the Play Store's in-app billing service and the helper class around it. There is
 * no store here, so it answers "unpaid": setup succeeds, an inventory query finds the products'
 * details (prices) but no purchase, a purchase flow ends in a failure, a consume succeeds. Every
 * answer is reported on the main looper, as the real service's callbacks are.
 *
 * The store's answers come from the package-private field `store`. Only test code in this package
 * may put a paying Store there; nothing in the app can.
 */
package mobi.melvevo.hidevpn.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int IABHELPER_BAD_RESPONSE = -1002;

    /** Item types, as the store names them: consumable items and subscriptions. */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /** Extras of the purchase screen's result intent. */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String TAG = "IabHelper";

    /**
     * The store the helper talks to. Its default answers unpaid; a test in this package may
     * replace it with a Store that sells.
     */
    static Store store = new Store();

    private final Handler mHandler;
    private boolean mDebugLog = false;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /** The purchase flow waiting for its result; its listener is null when none is. */
    private int mRequestCode;
    private String mPurchaseItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an asynchronous operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The store's answers, as JSON. This default one answers unpaid: it sells the app's products
     * at list prices, but the user owns none of them and every purchase fails.
     */
    static class Store {
        private static final String[][] PRICES = {
                {"mobi.melvevo.cloudvpn.consume_1_month", "$2.99"},
                {"mobi.melvevo.cloudvpn.consume_1_month_sale20", "$2.39"},
                {"mobi.melvevo.cloudvpn.consume_1_month_sale50", "$1.49"},
                {"mobi.melvevo.cloudvpn.consume_3_month", "$6.99"},
                {"mobi.melvevo.cloudvpn.consume_3_month_sale20", "$5.59"},
                {"mobi.melvevo.cloudvpn.consume_3_month_sale50", "$3.49"},
                {"mobi.melvevo.cloudvpn.subscribe_monthly", "$1.99"}
        };

        /** The product's details JSON, or null when the store does not sell it. */
        String getSkuDetails(String itemType, String sku) {
            for (String[] price : PRICES) {
                if (price[0].equals(sku)) {
                    return "{\"productId\":\"" + sku + "\",\"type\":\"" + itemType
                            + "\",\"price\":\"" + price[1] + "\",\"title\":\"" + sku + "\"}";
                }
            }
            return null;
        }

        /** The JSON of each purchase of this type the user owns. */
        List<String> getPurchases(String itemType) {
            return new ArrayList<>();
        }

        /** The JSON of the purchase the purchase screen makes, or null when it fails. */
        String buy(String itemType, String sku, String developerPayload) {
            return null;
        }
    }

    /** The stand-in store signs nothing, so there is no signature to check with the key. */
    public IabHelper(Context context, String base64PublicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Nothing stays open; reports not yet given are dropped. */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        mHandler.removeCallbacksAndMessages(null);
        mAsyncInProgress = false;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    queryType(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                    queryType(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response: " + e.getMessage());
                }
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void queryType(Inventory inventory, String itemType, boolean querySkuDetails, List<String> skus)
            throws JSONException {
        for (String json : store.getPurchases(itemType)) {
            inventory.addPurchase(new Purchase(itemType, json, ""));
        }
        if (querySkuDetails) {
            for (String sku : skus) {
                String json = store.getSkuDetails(itemType, sku);
                if (json != null) inventory.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchase,
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(ITEM_TYPE_INAPP, sku, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(ITEM_TYPE_SUBS, sku, requestCode, listener, extraData);
    }

    /**
     * Asks the store to buy, then hands the answer back through handleActivityResult as the store's
     * purchase screen would, with the same request code.
     */
    private void launchFlow(String itemType, String sku, final int requestCode,
                            OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Purchase flow for " + itemType + " " + sku);
        mRequestCode = requestCode;
        mPurchaseItemType = itemType;
        mPurchaseListener = listener;

        String purchaseJson = store.buy(itemType, sku, developerPayload);
        final Intent answer = new Intent();
        if (purchaseJson == null) {
            answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else {
            answer.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchaseJson);
            answer.putExtra(RESPONSE_INAPP_SIGNATURE, "");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_OK, answer);
            }
        });
    }

    /**
     * Ends the waiting purchase flow with the purchase screen's result. Returns false, leaving the
     * result to the caller, when no flow waits for this request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Item unavailable: payments are not available"), null);
        } else {
            try {
                Purchase purchase = new Purchase(mPurchaseItemType,
                        data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
