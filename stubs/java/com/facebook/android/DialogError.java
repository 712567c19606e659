/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError (sign-in service, not
 * rebuilt).
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
