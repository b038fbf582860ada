package com.payu.custombrowser.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Stand-in for the payment SDK's helpers (billing SDK not available here): reads a value from
 * post data and builds an analytics event.
 */
public class c {

    /**
     * The value of the key in post data of the form key=value&key=value (URL-decoded; keys match
     * exactly), or null when the data is null or has no such key.
     */
    public String a(String postData, String key) {
        if (postData == null || key == null) return null;
        for (String pair : postData.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(key)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /**
     * One analytics event as JSON text: the app's package, the event's key and value, the
     * merchant key and transaction id, and the time; detail and extra are added when not null.
     */
    public static String a(Context context, String eventKey, String eventValue, String detail,
                           String merchantKey, String txnId, String extra) {
        JSONObject event = new JSONObject();
        try {
            event.put("package", context == null ? null : context.getPackageName());
            event.put("event_key", eventKey);
            event.put("event_value", eventValue);
            event.put("detail", detail);
            event.put("merchant_key", merchantKey);
            event.put("txnid", txnId);
            event.put("extra", extra);
            event.put("ts", System.currentTimeMillis());
        } catch (JSONException ex) {
            e.a("analytics event not built: " + ex.getMessage());
        }
        return event.toString();
    }
}
