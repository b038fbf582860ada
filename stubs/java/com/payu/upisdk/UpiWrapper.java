package com.payu.upisdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;

/**
 * Stand-in for the UPI payment SDK's wrapper (billing SDK not available here), which the bridge
 * com.payu.custombrowser.b.b loads by name. It is an unpaid service: it reports, through the
 * InvocationHandler given to its constructor and before each call returns, that no payment option
 * is available, that a payment failed, and that a VPA is not verified.
 */
public class UpiWrapper {

    /** The events the wrapper reports; each call reaches the handler under the method's name. */
    public interface Listener {

        void onPaymentOptionInitialisationFailure(Integer errorCode, String description);

        void onPaymentFailure(String payuResponse, String merchantResponse);

        void onUpiErrorReceived(Integer errorCode, String errorMessage);
    }

    public static final int ERROR_PAYMENT_OPTION_UNAVAILABLE = 1;

    public static final int ERROR_VPA_NOT_VERIFIED = 2;

    private final Listener listener;

    public UpiWrapper(InvocationHandler handler) {
        listener = (Listener) Proxy.newProxyInstance(UpiWrapper.class.getClassLoader(),
                new Class<?>[]{Listener.class}, handler);
    }

    /** No UPI payment app can be used here: the option is reported unavailable. */
    public void checkForPaymentAvailability(Context context, String key, String hash, String paymentId, String email) {
        listener.onPaymentOptionInitialisationFailure(ERROR_PAYMENT_OPTION_UNAVAILABLE,
                paymentId + " is not available");
    }

    /**
     * No UPI payment app takes the payment: it is reported failed, with the post data's fields, the
     * payment type and status "failure" as the response; there is no merchant reply.
     */
    public void makePayment(Activity activity, String postData, Boolean userCacheFlag, String paymentType,
                            Integer merchantResponseTimeout, Integer gmsProviderUpdatedStatus,
                            View progressDialogView, String postUrl) {
        JSONObject response = new JSONObject();
        try {
            if (postData != null) {
                for (String pair : postData.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) response.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
            response.put("payment_type", paymentType);
            response.put("status", "failure");
            response.put("error_message", "no UPI payment app completed the payment");
        } catch (JSONException ex) {
            // a key that JSON cannot hold is left out
        }
        listener.onPaymentFailure(response.toString(), "");
    }

    /** No UPI service can check the VPA: it is reported not verified. */
    public void verifyVpa(String hash) {
        listener.onUpiErrorReceived(ERROR_VPA_NOT_VERIFIED, "VPA not verified");
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            return value;
        }
    }
}
