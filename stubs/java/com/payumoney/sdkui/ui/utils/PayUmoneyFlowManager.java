package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the payment-gateway SDK's payment flow (billing SDK not available here). It opens
 * no payment screen and takes no money: the flow comes back to the calling activity's
 * onActivityResult(REQUEST_CODE_PAYMENT, RESULT_CANCELED, ...) as an unpaid, cancelled payment.
 * Only a test's own call to setNextResultPaid(true) makes the next flow answer paid: then the
 * payment's fields are posted (form-encoded, with status=success) to its success URL, and that
 * reply comes back with RESULT_OK as the transaction details.
 */
public final class PayUmoneyFlowManager {

    public static final int REQUEST_CODE_PAYMENT = 4201;

    public static final String INTENT_EXTRA_TRANSACTION_RESPONSE = "transaction_response";

    private static final String TAG = "PaymentFlowStandIn";

    private static volatile boolean nextResultPaid;

    private PayUmoneyFlowManager() {
    }

    /** Test hook: the next flow (that one only) answers paid. Unpaid is the default. */
    public static void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam paymentParam, final Activity activity,
                                          int theme, boolean overrideResultScreen) {
        final boolean paid = nextResultPaid;
        nextResultPaid = false;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        if (!paid) {
            final Intent data = new Intent();
            data.putExtra(INTENT_EXTRA_TRANSACTION_RESPONSE,
                    new TransactionResponse(TransactionResponse.TransactionStatus.CANCELLED, null, null));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(activity, Activity.RESULT_CANCELED, data);
                }
            });
            return;
        }

        final Map<String, String> fields = new LinkedHashMap<>(paymentParam.getParams());
        fields.put("status", "success");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String merchantReply = postForm(fields.get("surl"), fields);
                String gatewayResponse = new JSONObject(fields).toString();
                final Intent data = new Intent();
                data.putExtra(INTENT_EXTRA_TRANSACTION_RESPONSE,
                        new TransactionResponse(TransactionResponse.TransactionStatus.SUCCESSFUL, gatewayResponse, merchantReply));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(activity, Activity.RESULT_OK, data);
                    }
                });
            }
        }).start();
    }

    /** Posts the fields to the URL and returns the reply's body, or null when it cannot be had. */
    private static String postForm(String url, Map<String, String> fields) {
        if (url == null) return null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "success URL not reached: " + e);
            return null;
        }
    }

    /** Calls the activity's (protected) onActivityResult, as the end of a payment screen would. */
    private static void deliver(Activity activity, int resultCode, Intent data) {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(activity, REQUEST_CODE_PAYMENT, resultCode, data);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
