/*
 * Stand-in for Google Analytics v1's com.google.android.apps.analytics.GoogleAnalyticsTracker
 * (analytics, not rebuilt). Hits are written to the log; nothing goes to the network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalytics";
    private static final GoogleAnalyticsTracker instance_ = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return instance_;
    }

    /**
     * Empty here, unlike the real tracker, which opens a session and dispatches hits every
     * dispatchPeriod seconds.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setProductVersion(String product, String version) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public void trackPageView(String pageUrl) {
        Log.d(TAG, "pageview " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
