/*
 * Deletes a collection by sending a DELETE to its URL, with the collection id substituted into the
 * path; there is nothing to parse afterwards.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class RemoveCollection extends ExecutorInterface {
	private final static String TAG = RemoveCollection.class.getSimpleName();
	private String collectionId_ = null;
	
	public RemoveCollection(Context context, String collectionId) {
		super(context);
		collectionId_ = collectionId;
	}

	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/collections/__COLLECTION_ID__");
		// For id "abc" the path ends in /collections/abc.
		url = url.replace("__COLLECTION_ID__", collectionId_);
		HttpDelete httpDelete = new HttpDelete(url);
		
		Logger.notify(TAG, "url=" + url);
		
		return httpDelete;
	}	
	
	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		// Success here never depends on the reply body; any parsed object, including null, is
		// accepted.
		return true;
	}	
}
