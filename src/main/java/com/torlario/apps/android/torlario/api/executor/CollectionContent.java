/*
 * Fetches one page of a collection's items with a GET and converts the JSON array in the response
 * into CollectionItem objects. The constructor picks between a first page, built from the
 * collection id, and a later page given by nextPageUrl; getCollectionItems returns what the last
 * processResponseData call produced.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.CollectionItem;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class CollectionContent extends ExecutorInterface {
    private final static String TAG = CollectionContent.class.getSimpleName();

    private String collectionId_;
    private String nextPageUrl_ = null;
    private ArrayList<CollectionItem> collectionItems_ = null;

    public CollectionContent(Context context, String collectionId, String nextPageUrl) {
        super(context);

        collectionId_ = collectionId;
        nextPageUrl_ = nextPageUrl;
    }

    public HttpRequestBase forgeRequest() {
        String url = null;

        // A next-page URL is used verbatim and takes priority, so collectionId is not used at all
        // when one is given.
        if (nextPageUrl_ == null) {
            url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__/items");
            url = url.replace("__COLLECTION_ID__", collectionId_);
        } else {
            url = nextPageUrl_;
        }

        Logger.info(TAG, "forgeRequest: url=" + url);

        return new HttpGet(url);
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        if (object instanceof JSONArray == false) {
            Logger.warn(TAG, "Invalid array");
            return false;
        }

        JSONArray array = (JSONArray)object;

        int size = array.length();

        // An empty array returns before the list is created, so getCollectionItems stays null;
        // callers see null both before any response and for an empty page.
        if (size == 0) {
            return true;
        }

        // A fresh list is made for each response, so this replaces earlier results instead of
        // adding to them, and it may end up empty when no element parses.
        collectionItems_ = new ArrayList<CollectionItem>();
    
        for (int i = 0; i < size; ++i) {
            JSONObject jsonObject = null;
            
            try {
                jsonObject = array.getJSONObject(i);
            } catch (JSONException e) {
            }

            if (jsonObject == null) {
                Logger.warn(TAG, "Unable to parse json object as a CollectionItem");
                continue;
            }

            CollectionItem collectionItem = CollectionItem.fromJSON(jsonObject);

            if (collectionItem == null) {
                Logger.warn(TAG, "Unable to process json item as a ConnectionItem");
                continue;
            }
            
            collectionItems_.add(collectionItem);
        }

        return true;
    }

    public ArrayList<CollectionItem> getCollectionItems() {
        return collectionItems_;
    }
}
