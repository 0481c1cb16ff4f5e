/*
 * Billing stand-in for the Paytm payments SDK (com.paytm.pgsdk), which no registry here serves.
 * The payment gateway can't be had: no transaction is charged, and every one is answered through
 * the callbacks as not paid. Nothing makes it answer paid.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class PaytmPGService {
    private PaytmOrder order;
    private final String showPaymentUrl;

    private PaytmPGService(PaytmOrder order, String showPaymentUrl) {
        this.order = order;
        this.showPaymentUrl = showPaymentUrl;
    }

    public static PaytmPGService getShowPaymentService(PaytmOrder order, String showPaymentUrl) {
        return new PaytmPGService(order, showPaymentUrl);
    }

    public void initialize(PaytmOrder order, Object certificate) {
        this.order = order;
    }

    public void setAssistEnabled(boolean enabled) {
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, PaytmPaymentTransactionCallback callback) {
        answerNotPaid(order, callback);
    }

    static void answerNotPaid(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        Log.i("PaytmPGService", "order " + order.orderId + " of " + order.amount + ": not paid (no payment gateway here)");
        Bundle bundle = new Bundle();
        bundle.putString("ORDERID", order.orderId);
        bundle.putString("STATUS", "TXN_FAILURE");
        callback.onTransactionCancel("Order " + order.orderId + " was not paid", bundle);
    }
}
