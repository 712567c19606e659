/*
 * Stand-in for Google Analytics v1's com.google.android.apps.analytics.GoogleAnalyticsTracker
 * (analytics, not rebuilt). Hits are written to the log with the session's custom variables;
 * nothing goes to the network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalytics";
    private static final int CUSTOM_VAR_SLOTS = 5;
    private static GoogleAnalyticsTracker instance_;

    private String accountId_;
    private int sampleRate_ = 100;
    private String product_;
    private final String[] customVars_ = new String[CUSTOM_VAR_SLOTS];

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance_ == null) {
            instance_ = new GoogleAnalyticsTracker();
        }
        return instance_;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        accountId_ = accountId;
    }

    public void setSampleRate(int sampleRate) {
        sampleRate_ = sampleRate;
    }

    public void setProductVersion(String product, String version) {
        product_ = product + "/" + version;
    }

    /** Slots run from 1 to 5; a value outside them is refused. */
    public boolean setCustomVar(int index, String name, String value, int scope) {
        if (index < 1 || index > CUSTOM_VAR_SLOTS) {
            return false;
        }
        customVars_[index - 1] = name + "=" + value;
        return true;
    }

    public void trackPageView(String pageUrl) {
        hit("pageview " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void hit(String what) {
        if (accountId_ == null || sampleRate_ <= 0) {
            return;
        }
        Log.d(TAG, accountId_ + " " + product_ + " " + what + " " + java.util.Arrays.toString(customVars_));
    }
}
