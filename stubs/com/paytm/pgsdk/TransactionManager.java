/*
 * Billing stand-in for the Paytm payments SDK (com.paytm.pgsdk), which no registry here serves:
 * starts a transaction, which is answered as not paid (see PaytmPGService).
 */
package com.paytm.pgsdk;

import android.app.Activity;

public class TransactionManager {
    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;
    private String showPaymentUrl;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void setShowPaymentUrl(String url) {
        this.showPaymentUrl = url;
    }

    public void startTransaction(Activity activity, int requestCode) {
        PaytmPGService.answerNotPaid(order, callback);
    }
}
