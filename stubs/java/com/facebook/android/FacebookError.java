/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError (sign-in service, not
 * rebuilt).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
