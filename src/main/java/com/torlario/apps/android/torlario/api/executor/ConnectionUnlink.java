/*
 * Unlinks a connection by sending a DELETE to the connection URL built from its id;
 * processResponseData returns true for any response, so nothing is parsed.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class ConnectionUnlink extends ExecutorInterface {
    private final static String TAG = ConnectionUnlink.class.getSimpleName();

    private String connectionId_ = null;

    public ConnectionUnlink(Context context, String connectionId) {
        super(context);

        connectionId_ = connectionId;
    }

    public HttpRequestBase forgeRequest() {
        String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/connections/__CONNECTION_ID__");
        // Same endpoint template as the sharing PUT; only the HTTP method differs.
        url = url.replace("__CONNECTION_ID__", connectionId_);

        return new HttpDelete(url);
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        return true;
    }
}
