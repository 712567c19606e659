/*
 * Removes one item from a collection by sending a DELETE to the item's URL, built from the
 * collection id and the collection item id; processResponseData returns true without reading the
 * response.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class CollectionRemoveItem extends ExecutorInterface {
    private final static String TAG = CollectionRemoveItem.class.getSimpleName();

    private String collectionId_;
    private String collectionItemId_;

    public CollectionRemoveItem(Context context, String collectionId, String collectionItemId) {
        super(context);

        collectionId_ = collectionId;
        collectionItemId_ = collectionItemId;
    }

    public HttpRequestBase forgeRequest() {
        String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__/items/__COLLECTION_ITEM_ID__");
        // Both placeholders are replaced in turn on the same template, and each id must be
        // non-null because String.replace throws on a null replacement.
        url = url.replace("__COLLECTION_ID__", collectionId_)
                 .replace("__COLLECTION_ITEM_ID__", collectionItemId_);

        HttpDelete httpDelete = new HttpDelete(url);

        Logger.notify(TAG, "url=" + url);


        return httpDelete;
    }

    public boolean processResponseData(HttpResponse httpResponse, Object object) {
        return true;
    }
}
