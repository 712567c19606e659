/*
 * Fetches the list of connections with a GET on the connections endpoint and converts each object
 * in the response array into a Connection, which getConnections returns. Elements that are not
 * objects, or for which Connection.fromJSON returns null, are logged and skipped, and
 * processResponseData returns false only when the payload is not an array.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Connection;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class Connections extends ExecutorInterface {
    private final static String TAG = Connections.class.getSimpleName();

    /**
     * Never cleared, so a second processResponseData call on the same instance adds to the earlier
     * connections.
     */
    private ArrayList<Connection> connections_ = new ArrayList<Connection>();

    public Connections(Context context) {
        super(context);
    }

    public HttpRequestBase forgeRequest() {
        return new HttpGet(ApiContract.getApiEndpoint(getContext(), "__HOST__/connections"));
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        if (object instanceof JSONArray == false) {
            Logger.warn(TAG, "Invalid array");
            return false;
        }

        JSONArray array = (JSONArray)object;

        int size = array.length();
    
        for (int i = 0; i < size; ++i) {
            JSONObject jsonObject = null;
            
            try {
                jsonObject = array.getJSONObject(i);
            } catch (JSONException e) {
            }

            if (jsonObject == null) {
                Logger.warn(TAG, "Unable to parse json object as a Connection");
                continue;
            }

            Connection connection = Connection.fromJSON(jsonObject);

            if (connection == null) {
                Logger.warn(TAG, "Unable to process json item as a Connection");
                continue;
            }
            
            connections_.add(connection);
        }

        // True even when every element was skipped, so an empty list does not by itself signal a
        // failure.
        return true;
    }

    public ArrayList<Connection> getConnections() {
        return connections_;
    }
}
