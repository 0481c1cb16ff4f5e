/*
 * Starts a Paytm payment from JSON holding orderId, mId, token and amount. Whatever the outcome,
 * it brings the app's launcher activity back 300 ms after the SDK callback. toWebPayTm goes
 * through PaytmPGService; paytmDeposit goes through TransactionManager with request code
 * PAYTM_CODE. Both post to myHandler: what PAYTM_CODE shows the message text as a long toast, and
 * what 2000 starts the launch intent. setContext must run first, since context is used for the
 * toast, the relaunch and starting the transaction.
 */
package in.gentle.rummy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentApi {
    /**
     * Null until setContext runs.
     */
    private static Rummy context;

    public static void setContext(Rummy c) {
        context = c;
    }

    /**
     * Bound to the looper of the thread where the class is first initialized, so handleMessage
     * runs there. Looper.myLooper() is null on a thread without a looper, so the class must first
     * be used on a looper thread.
     */
    private static Handler myHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // PAYTM_CODE serves both as this message code and as the transaction's request
                // code.
                case PaymentApi.PAYTM_CODE:
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case 2000:
                    // This is the app's own launcher intent, so starting it brings the app back to
                    // the front after the payment screen.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                            context.getPackageName());
                    context.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any exception, including a missing JSON key, is swallowed: no payment starts, no toast is
     * shown and nothing is relaunched.
     */
    public static void toWebPayTm(String params) {
        try {
            JSONObject json = new JSONObject(params);
            // The order id is appended as is. For example, orderId ORD1 ends the URL with
            // ORDER_ID=ORD1.
            String callbackUrl = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + json.getString("orderId");
            final PaytmOrder paytmOrder = new PaytmOrder(json.getString("orderId"), json.getString("mId"), json.getString("token"),
                    json.getString("amount"), callbackUrl);
            PaytmPGService service = PaytmPGService.getShowPaymentService(paytmOrder, "https://securegw.paytm.in/theia/api/v1/showPaymentPage");
            service.initialize(paytmOrder, null);
            service.setAssistEnabled(true);
            service.startPaymentTransaction(context, true, new PaytmPaymentTransactionCallback() {
                // The response bundle is not read, so success and failure end the same way, with a
                // relaunch after 300 ms.
                public void onTransactionResponse(Bundle bundle) {
                    Message message = new Message();
                    message.what = 2000;
                    myHandler.sendMessageDelayed(message, 300);
                }

                public void networkNotAvailable() {
                    Message message = new Message();
                    message.what = 2000;
                    myHandler.sendMessageDelayed(message, 300);
                }

                // Error callbacks post the toast at once and the relaunch 300 ms later, so the
                // toast is handled first.
                public void onErrorProceed(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                public void clientAuthenticationFailed(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                public void someUIErrorOccurred(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                public void onErrorLoadingWebPage(int i, String s, String s1) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                // A back press shows the fixed text "Cancel" before the relaunch.
                public void onBackPressedCancelTransaction() {
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = "Cancel";
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                public void onTransactionCancel(String s, Bundle bundle) {
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same flow as toWebPayTm, but only JSON errors are caught; any other exception
     * reaches the caller.
     */
    public static void paytmDeposit(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String callbackUrl = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + json.getString("orderId");
            final PaytmOrder paytmOrder = new PaytmOrder(json.getString("orderId"), json.getString("mId"), json.getString("token"),
                    json.getString("amount"), callbackUrl);
            // The callbacks behave the same as in toWebPayTm: relaunch only on a response or no
            // network, and toast then relaunch on errors and cancels.
            TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
                @Override
                public void onTransactionResponse(Bundle bundle) {
                    Message message = new Message();
                    message.what = 2000;
                    myHandler.sendMessageDelayed(message, 300);
                }

                @Override
                public void networkNotAvailable() {
                    Message message = new Message();
                    message.what = 2000;
                    myHandler.sendMessageDelayed(message, 300);
                }

                @Override
                public void onErrorProceed(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);

                }

                @Override
                public void clientAuthenticationFailed(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                @Override
                public void someUIErrorOccurred(String s) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                @Override
                public void onErrorLoadingWebPage(int i, String s, String s1) {
                    Log.e("error", s);
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                @Override
                public void onBackPressedCancelTransaction() {
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = "Cancel";
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }

                @Override
                public void onTransactionCancel(String s, Bundle bundle) {
                    Message message = new Message();
                    message.what = PaymentApi.PAYTM_CODE;
                    message.obj = s;
                    myHandler.sendMessage(message);
                    Message message2 = new Message();
                    message2.what = 2000;
                    myHandler.sendMessageDelayed(message2, 300);
                }
            });
            transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
            // The transaction is started from context with request code PAYTM_CODE.
            transactionManager.startTransaction(context, PAYTM_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1000, used both as the handler's toast message code and as the request code.
     */
    public static final int PAYTM_CODE = 1000;
}
