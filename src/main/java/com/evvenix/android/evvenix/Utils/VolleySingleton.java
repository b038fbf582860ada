package com.evvenix.android.evvenix.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app. The queue is built on the application context, so
 * it outlives the activity that first asked for it; a new application (process) gets a new queue.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private final Context mAppContext;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context appContext) {
        mAppContext = appContext;
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

    /**
     * synchronized so that two threads asking at once cannot build two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, as in a fresh application instance, replaces the
        // instance and its queue.
        if (mInstance == null || mInstance.mAppContext != appContext) {
            mInstance = new VolleySingleton(appContext);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
