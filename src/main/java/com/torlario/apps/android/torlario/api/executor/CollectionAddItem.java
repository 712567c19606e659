/*
 * Adds one item reference to a collection with a POST whose JSON body is {"items": ["<ref>"]}, and
 * parses the collection object sent back in the response. The reference is stored by the
 * constructor and escaped while forgeRequest builds the body; getCollection returns the parsed
 * result after processResponseData.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.torlario.utils.JsonHelper;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class CollectionAddItem extends ExecutorInterface {
    private final static String TAG = CollectionAddItem.class.getSimpleName();

    private String collectionId_;
    private String ref_;
    private com.torlario.apps.android.torlario.api.Collection collection_ = null;

    public CollectionAddItem(Context context, String collectionId, String ref) {
        super(context);

        collectionId_ = collectionId;
        ref_ = ref;
    }

    public HttpRequestBase forgeRequest() {
        String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__/items");
        url = url.replace("__COLLECTION_ID__", collectionId_);
        HttpPost httpPost = new HttpPost(url);

        StringBuilder stringBody = new StringBuilder();

        // The reference sits inside a fixed one-element array. Backslashes are doubled before
        // quotes are escaped, so the backslash put in front of a quote is not doubled again: the
        // reference a"b is written as a\"b, and a\b is written as a\\b.
        stringBody.append("{\"items\": [\"");
        // Escape the reference so it stays a single JSON string value
        stringBody.append(ref_ == null ? null : JsonHelper.escapeControlChars(ref_.replace("\\", "\\\\").replace("\"", "\\\"")));
        stringBody.append("\"]}");

        try {
            // The body is encoded as UTF-8, and the content type header set next states the same
            // charset.
            StringEntity entity = new StringEntity(stringBody.toString(), "UTF-8");

            entity.setContentType("application/json;charset=UTF-8");

            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
        }

        Logger.notify(TAG, "url=" + url + " body=" + stringBody.toString());


        return httpPost;
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        if (object instanceof JSONObject == false) {
            Logger.warn(TAG, "Invalid object");
            return false;
        }

        JSONObject jsonObject = (JSONObject)object;

        if (jsonObject == null) {
            Logger.warn(TAG, "Unable to parse json object as a CollectionContent");
        } else {
            // The response object is parsed with Collection.fromJSON, the same parser used for a
            // single-collection fetch.
            collection_ = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonObject);
        }

        return true;
    }

    public com.torlario.apps.android.torlario.api.Collection getCollection() {
        return collection_;
    }
}
