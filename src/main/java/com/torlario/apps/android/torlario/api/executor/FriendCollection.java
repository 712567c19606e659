/*
 * Sets whether the user follows a collection by sending a PUT with a {"followed": bool} body to
 * that collection's URL. It then rebuilds the updated collection from the response's "data"
 * object.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class FriendCollection extends ExecutorInterface {
	private static final String TAG = FriendCollection.class.getSimpleName();

	private Collection collection_ = null;

	private String collectionId_ = null;
	private boolean collectionIsFollowed_ = false;
	
	public FriendCollection(Context context, String collectionId, boolean collectionIsFollowed) {
		super(context);
		
		collectionId_ = collectionId;
		collectionIsFollowed_ = collectionIsFollowed;
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		String urlRequest = ApiContract.getApiEndpoint(getContext(),
				"__HOST__/collections/__COLLECTION_ID__");
		// The id is substituted into the path exactly as given; for example, "42" yields a URL
		// ending in /collections/42.
		urlRequest = urlRequest.replace("__COLLECTION_ID__", 
				collectionId_);
		HttpPut httpPut = new HttpPut(urlRequest);
		StringBuilder tmp = new StringBuilder();
		tmp.append("{\"followed\": ");
		// The flag is written as an unquoted JSON boolean.
		tmp.append(collectionIsFollowed_ ? "true" : "false");
		tmp.append("}");
		try {
			// The body is built only from ASCII characters, so the default charset of this
			// StringEntity constructor gives the same bytes as UTF-8 would.
			StringEntity entity = new StringEntity(tmp.toString());
			entity.setContentType("application/json;charset=UTF-8");
			httpPut.setEntity(entity);
		} catch (UnsupportedEncodingException e) {}
		Logger.notify(TAG, "PUT '" + urlRequest + "' '" + tmp.toString() + "' + httpPut=" + httpPut);
		return httpPut;
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object dataObj) {
		// The base class hands over the "data" entry, and anything but an object fails the
		// response.
		if (!(dataObj instanceof JSONObject)) {
			Logger.warn(TAG, "Invalid object");
			return false;
		}
		
		JSONObject objectCollection = (JSONObject)dataObj;
		if (objectCollection != null) {
			// fromJSON's result is stored unchecked, so collection_ may be null even though this
			// method returns true.
			collection_ = Collection.fromJSON(objectCollection);
		} else {
			Logger.warn(TAG, "Unable to parse json object as a Collection");
		}
		
		return true;
	}

	/**
	 * Only meaningful after execute has returned true.
	 */
	public Collection getCollection() {
		return collection_;
	}
}
