/*
 * Stand-in for the in-app billing helper's SkuDetails: a product as the store describes it in
 * JSON (productId, type, price, title), read with org.json.
 */
package mobi.melvevo.hidevpn.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mPrice = json.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** The price formatted by the store, currency included, e.g. "$2.99". */
    public String getPrice() {
        return mPrice;
    }
}
