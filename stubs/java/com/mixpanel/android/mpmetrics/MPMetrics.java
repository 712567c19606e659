/*
 * Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MPMetrics (analytics, not rebuilt).
 * Events are kept in memory and written to the log on flush; nothing goes to the network.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MPMetrics {

    private static final String TAG = "MPMetrics";
    private static final Map<String, MPMetrics> instances_ = new HashMap<String, MPMetrics>();

    private final String token_;
    private JSONObject superProperties_ = new JSONObject();
    private final List<JSONObject> events_ = new ArrayList<JSONObject>();

    private MPMetrics(String token) {
        token_ = token;
    }

    public static synchronized MPMetrics getInstance(Context context, String token) {
        MPMetrics instance = instances_.get(token);
        if (instance == null) {
            instance = new MPMetrics(token);
            instances_.put(token, instance);
        }
        return instance;
    }

    /** Queues the event with the super properties merged under its own properties. */
    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject merged = new JSONObject(superProperties_.toString());
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
                    String key = keys.next();
                    merged.put(key, properties.get(key));
                }
            }
            merged.put("token", token_);
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", merged);
            events_.add(event);
        } catch (JSONException e) {
            Log.w(TAG, "track: " + e.getMessage());
        }
    }

    public synchronized void flush() {
        for (JSONObject event : events_) {
            Log.d(TAG, event.toString());
        }
        events_.clear();
    }

    /** Replaces the registered super properties with a copy of the given set. */
    public synchronized void registerSuperProperties(JSONObject properties) {
        try {
            superProperties_ = new JSONObject(properties.toString());
        } catch (JSONException e) {
            Log.w(TAG, "registerSuperProperties: " + e.getMessage());
        }
    }
}
