package com.payu.custombrowser.util;

import android.util.Log;

/**
 * Stand-in for the payment SDK's logger (billing SDK not available here): writes one debug log
 * line.
 */
public final class e {

    private static final String TAG = "CustomBrowser";

    private e() {
    }

    public static void a(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
