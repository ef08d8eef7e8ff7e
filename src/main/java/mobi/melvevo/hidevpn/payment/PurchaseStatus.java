/*
 * Holds one recorded purchase and whether it is still being processed and whether it was confirmed
 * valid; both flags start false.
 */
package mobi.melvevo.hidevpn.payment;

import mobi.melvevo.hidevpn.util.Purchase;

public class PurchaseStatus {
    public Purchase purchase;
    public boolean isProcessing;
    public boolean isValid;

    public PurchaseStatus(Purchase p) {
        this.purchase = p;
        this.isProcessing = false;
        this.isValid = false;
    }
}
