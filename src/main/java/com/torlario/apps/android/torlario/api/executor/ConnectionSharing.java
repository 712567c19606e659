/*
 * Turns sharing on or off for one connection by sending a PUT to the connection URL with the body
 * {"sharing": true} or {"sharing": false}; processResponseData returns true without reading the
 * response.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ConnectionSharing extends ExecutorInterface {

    private String connectionId_;
    private boolean share_;

    public ConnectionSharing(Context context, String connectionId, boolean share) {
        super(context);

        connectionId_ = connectionId;
        share_ = share;
    }

    public HttpRequestBase forgeRequest() {
        String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/connections/__CONNECTION_ID__");
        // connectionId must be non-null, since String.replace throws on a null replacement.
        url = url.replace("__CONNECTION_ID__", connectionId_);
        HttpPut httpPut = new HttpPut(url);
        
        StringBuilder stringBody = new StringBuilder();
        stringBody.append("{\"sharing\": ");
        // The flag is written as a JSON literal, so the body holds no quoted or caller-supplied
        // text and needs no escaping.
        stringBody.append(share_ ? "true" : "false");
        stringBody.append("}");

        try {
            StringEntity entity = new StringEntity(stringBody.toString());

            entity.setContentType("application/json;charset=UTF-8");

            httpPut.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
        }

        return httpPut;
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        return true;
    }
}
