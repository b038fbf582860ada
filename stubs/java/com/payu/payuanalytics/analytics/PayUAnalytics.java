package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the payment SDK's analytics (billing SDK not available here): one instance per
 * cache name, keeping the logged events in memory; nothing is sent.
 */
public class PayUAnalytics {

    private static final Map<String, PayUAnalytics> INSTANCES = new HashMap<>();

    private final List<String> events = new ArrayList<>();

    private PayUAnalytics() {
    }

    public static synchronized PayUAnalytics getInstance(Context context, String cacheName) {
        PayUAnalytics analytics = INSTANCES.get(cacheName);
        if (analytics == null) {
            analytics = new PayUAnalytics();
            INSTANCES.put(cacheName, analytics);
        }
        return analytics;
    }

    public synchronized void log(String event) {
        events.add(event);
    }

    /** The events logged so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
