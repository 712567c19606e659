/*
 * Sends a GET to the URL passed in, unchanged, and accepts whatever comes back: processResponse
 * and processResponseData both return true without inspecting the response.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class ConnectionLink extends ExecutorInterface {
    private final static String TAG = ConnectionLink.class.getSimpleName();

    private String redirectedUrl_ = null;

    public ConnectionLink(Context context, String redirectedUrl) {
        super(context);

        // Used as-is, with no endpoint lookup or placeholder substitution.
        redirectedUrl_ = redirectedUrl;
    }

    public HttpRequestBase forgeRequest() {
        return new HttpGet(redirectedUrl_);
    }

    public boolean processResponse(HttpResponse httpResponse) {
        return true;
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        return true;
    }
}
