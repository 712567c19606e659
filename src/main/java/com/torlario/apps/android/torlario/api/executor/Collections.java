/*
 * Fetches one page of collections with a GET and converts each object in the response array into
 * an api Collection. The URL is fixed in the constructor, either the given next-page URL or the
 * collections endpoint, and forgeRequest only wraps it; results gather in a list that
 * getCollections returns.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class Collections extends ExecutorInterface {
    private final static String TAG = Collections.class.getSimpleName();

    private String urlRequest_ = null;
    /**
     * Created once and never cleared, so repeated processResponseData calls on one instance add to
     * the same list.
     */
    private ArrayList<com.torlario.apps.android.torlario.api.Collection> collections_ = new ArrayList<com.torlario.apps.android.torlario.api.Collection>();

    public Collections(Context context, String nextPageUrl) {
        super(context);

        // The Context argument is used directly here, so the endpoint is resolved at construction
        // time rather than when the request is forged.
        if (nextPageUrl != null) {
            urlRequest_ = nextPageUrl;
        } else {
            urlRequest_ = ApiContract.getApiEndpoint(context, "__HOST__/collections");
        }
    }

    public HttpRequestBase forgeRequest() {
        Logger.info(TAG, "forgeRequest: url=" + urlRequest_);

        return new HttpGet(urlRequest_);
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
                // A non-object element makes getJSONObject throw; the exception is swallowed so
                // only that element is skipped.
                jsonObject = array.getJSONObject(i);
            } catch (JSONException e) {
            }

            if (jsonObject == null) {
                Logger.warn(TAG, "Unable to parse json object as a Collection");
                continue;
            }

            com.torlario.apps.android.torlario.api.Collection collection = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonObject);

            if (collection == null) {
                Logger.warn(TAG, "Unable to process json item as a Collection");
                continue;
            }
            
            collections_.add(collection);
        }

        return true;
    }

    public ArrayList<com.torlario.apps.android.torlario.api.Collection> getCollections() {
        return collections_;
    }
}
