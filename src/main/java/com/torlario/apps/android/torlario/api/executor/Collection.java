/*
 * Fetches one collection by its id: forgeRequest builds a GET on the collection endpoint, and
 * processResponseData turns the JSON object in the response into an api Collection that
 * getCollection then returns.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class Collection extends ExecutorInterface {
    private final static String TAG = Collection.class.getSimpleName();

    private String collectionId_;
    /**
     * Fully qualified because this executor class has the same simple name as the api model class.
     */
    private com.torlario.apps.android.torlario.api.Collection collection_ = null;

    public Collection(Context context, String collectionId) {
        super(context);

        collectionId_ = collectionId;
    }

    public HttpRequestBase forgeRequest() {
        String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__");
        // collectionId must not be null, since String.replace throws on a null replacement.
        url = url.replace("__COLLECTION_ID__", collectionId_);

        Logger.info(TAG, "forgeRequest: url=" + url);

        return new HttpGet(url);
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        // A JSON array or any other non-object payload makes this return false and leaves
        // collection_ unchanged.
        if (object instanceof JSONObject == false) {
            Logger.warn(TAG, "Invalid object");
            return false;
        }

        JSONObject jsonObject = (JSONObject)object;

        if (jsonObject == null) {
            Logger.warn(TAG, "Unable to parse json object as a Collection");
        } else {
            collection_ = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonObject);
        }

        return true;
    }

    public com.torlario.apps.android.torlario.api.Collection getCollection() {
        return collection_;
    }
}
