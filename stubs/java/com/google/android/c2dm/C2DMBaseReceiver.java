/*
 * Stand-in for com.google.android.c2dm.C2DMBaseReceiver (C2DM push service, not rebuilt): an
 * IntentService that hands REGISTRATION and RECEIVE intents to the app's callbacks.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String TAG = "C2DMBaseReceiver";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onRegistered(Context context, String registrationId) throws IOException {
    }

    protected void onUnregistered(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                onUnregistered(context);
            } else if (error != null) {
                // Errors only reach onError here; the real receiver also schedules a retry with
                // backoff when the error is SERVICE_NOT_AVAILABLE.
                onError(context, error);
            } else {
                try {
                    onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
                } catch (IOException e) {
                    Log.e(TAG, "onRegistered: " + e.getMessage());
                }
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
