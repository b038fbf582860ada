/*
 * Drives the UPI bridge b's three calls (availability check, payment and VPA check) against a
 * Recorder callback held by the shared singleton, and checks that each call reports back without a
 * payment. Recorder puts availability results in one list and failure and error reports, as
 * strings, in another, so the test can check both what arrived and in what order. The second test
 * registers a new Recorder between calls, which shows that each call reports to the callback
 * registered at that moment.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;

import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.b.b;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.custombrowser.bean.CustomBrowserResultData;
import com.payu.custombrowser.util.PaymentOption;
import com.payu.payuanalytics.analytics.PayUAnalytics;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The UPI bridge's three calls reach the registered callback, unpaid. */
public class UpiBridgeTest extends AppTestBase {

    @Test
    public void availabilityPaymentAndVpaComeBackUnpaid() throws Exception {
        Activity activity = start(LoginActivity.class);
        Recorder callback = register();
        b bridge = new b();

        bridge.a(activity, "merchantKey", "buyer@example.com", "hash", "PPINTENT");
        CustomBrowserResultData availability = callback.availability.get(0);
        assertFalse(availability.isPaymentOptionAvailable());
        assertEquals(PaymentOption.PHONEPE, availability.getPaymentOption());
        // The unavailable option must also stay out of the singleton's set of available options.
        assertFalse(com.payu.custombrowser.bean.b.SINGLETON.getPaymentOptions().contains(PaymentOption.PHONEPE));

        PayUAnalytics analytics = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");
        // Events logged before the payment are counted, so get(logged) below reads the first event
        // the payment adds, whatever came earlier.
        int logged = analytics.getEvents().size();
        CustomBrowserConfig config = new CustomBrowserConfig();
        config.setPayuPostData("key=merchantKey&txnId=T1&amount=10.00");
        bridge.a(activity, config);
        // Index 0 is the payment's failure, because the availability result went to its own list.
        JSONObject failure = new JSONObject(callback.events.get(0));
        assertEquals("failure", failure.getString("status"));
        assertEquals("T1", failure.getString("txnId"));
        assertEquals("10.00", failure.getString("amount"));
        JSONObject event = new JSONObject(analytics.getEvents().get(logged));
        assertEquals("failure_transaction", event.getString("event_value"));
        assertEquals("T1", event.getString("txnid"));

        bridge.a("hash");
        assertEquals("error 2 VPA not verified", callback.events.get(1));
        // Exactly two reports, so no "paid " entry slipped in.
        assertEquals(2, callback.events.size());
        // The payment and VPA calls add no availability result.
        assertEquals(1, callback.availability.size());
    }

    @Test
    public void eachCallReachesTheLatestCallback() {
        Activity activity = start(LoginActivity.class);
        Recorder first = register();
        b bridge = new b();
        bridge.a(activity, "merchantKey", "buyer@example.com", "hash", "PPINTENT");
        // Replaces the first Recorder in the singleton after the availability call.
        Recorder second = register();
        bridge.a("hash");
        assertEquals(1, first.availability.size());
        assertTrue(first.events.isEmpty());
        assertEquals("error 2 VPA not verified", second.events.get(0));
    }

    private static Recorder register() {
        Recorder callback = new Recorder();
        // The singleton holds one callback, so each registration replaces the one before it.
        com.payu.custombrowser.bean.b.SINGLETON.setPayuCustomBrowserCallback(callback);
        return callback;
    }

    private static class Recorder extends PayUCustomBrowserCallback {
        final List<CustomBrowserResultData> availability = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void isPaymentOptionAvailable(CustomBrowserResultData resultData) {
            availability.add(resultData);
        }

        @Override
        public void onPaymentSuccess(String payuResponse, String merchantResponse) {
            // The "paid " prefix lets a success show in the same list as failures, where the size
            // checks would catch it.
            events.add("paid " + payuResponse);
        }

        @Override
        public void onPaymentFailure(String payuResponse, String merchantResponse) {
            events.add(payuResponse);
        }

        @Override
        public void onCBErrorReceived(int code, String errorMessage) {
            events.add("error " + code + " " + errorMessage);
        }
    }
}
