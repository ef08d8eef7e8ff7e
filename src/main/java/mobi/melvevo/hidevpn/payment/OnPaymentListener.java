/*
 * Callbacks a payment flow reports to: setup failure or completion, messages, query completion,
 * and successful purchase or consumption.
 */
package mobi.melvevo.hidevpn.payment;

import mobi.melvevo.hidevpn.util.Purchase;

public interface OnPaymentListener {

    void onPaymentSetupFailed( final String message);
    void onPaymentMessage( final String message);
    void onPaymentSetupCompleted();
    void onQueryCompleted();
    void onPaymentSuccess(Purchase purchase);
    void onPaymentConsumeSuccess(Purchase purchase);
}
