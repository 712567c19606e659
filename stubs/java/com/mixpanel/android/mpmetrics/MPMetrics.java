/*
 * Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MPMetrics (analytics, not rebuilt).
 * Events are written to the log; nothing goes to the network.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MPMetrics {

    private static final String TAG = "MPMetrics";
    private static final MPMetrics instance_ = new MPMetrics();

    public static MPMetrics getInstance(Context context, String token) {
        return instance_;
    }

    public void track(String eventName, JSONObject properties) {
        Log.d(TAG, eventName + " " + properties);
    }

    public void flush() {
    }

    public void registerSuperProperties(JSONObject properties) {
    }
}
