/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Facebook (sign-in service, not
 * rebuilt). Written from this project's callers only; no network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * authorize() signs in at once with a token derived from the app id, the package and the
 * device id, so the same device always gets the same token and the server can map it to one user.
 */
public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    /** Lifetime given to a token made by authorize, in seconds (60 days). */
    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 3600;

    private final String appId_;
    private String accessToken_ = null;
    /** Expiry in ms since the epoch; 0 means the token never expires. */
    private long accessExpires_ = 0;

    public Facebook(String appId) {
        appId_ = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = appId_ + "|" + activity.getPackageName() + "|" + deviceId;
        String token = "fb-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));

        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", Long.toString(TOKEN_LIFETIME_SECONDS));
        setAccessToken(token);
        setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        listener.onComplete(values);
    }

    /** authorize completes at once, so no activity result is ever pending. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String getAccessToken() {
        return accessToken_;
    }

    public long getAccessExpires() {
        return accessExpires_;
    }

    public void setAccessToken(String token) {
        accessToken_ = token;
    }

    public void setAccessExpires(long time) {
        accessExpires_ = time;
    }

    public boolean isSessionValid() {
        return accessToken_ != null && (accessExpires_ == 0 || System.currentTimeMillis() < accessExpires_);
    }

    /**
     * Completes the dialog at once, echoing the request: a new request id and the "to" recipients
     * from the parameters.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("request", Long.toString(System.currentTimeMillis()));
        String to = parameters.getString("to");
        if (to != null) {
            values.putString("to", to);
        }
        listener.onComplete(values);
    }
}
