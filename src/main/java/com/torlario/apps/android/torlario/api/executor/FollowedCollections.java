/*
 * Fetches one page of the collections the user follows with a GET, against the default endpoint or
 * a URL the caller supplies. Each array element in "data" that Collection.fromJSON can build is
 * kept in the result list.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Collection;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class FollowedCollections extends ExecutorInterface {
	private static final String TAG = FollowedCollections.class.getSimpleName();
	
	private String urlRequest_ = null;
	
	/**
	 * Grows with every processed response, since nothing here clears it.
	 */
	private ArrayList<Collection> collections_ = new ArrayList<Collection>();
	
	public FollowedCollections(Context context, String nextPageUrl) {
		super(context);
		
		// The caller's URL takes precedence and is not passed through ApiContract. Null means the
		// default followed-collections endpoint.
		if (nextPageUrl != null) {
			urlRequest_ = nextPageUrl;
		} else {
			urlRequest_ = ApiContract.getApiEndpoint(context, 
					"__HOST__/collections/followed");
		}
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		Logger.info(TAG, "forgeRequest: url=" + urlRequest_);
		return new HttpGet(urlRequest_);
	}
	
	@Override
	public boolean processResponseData(HttpResponse response, Object dataObj) {
		// Any non-array "data" makes processResponse return false.
		if (!(dataObj instanceof JSONArray)) {
			Logger.warn(TAG, "Invalid array");
			return false;
		}
		
		JSONArray arrayData = (JSONArray)dataObj;
		int len = arrayData.length();
		// Entries that cannot be read as objects, or that fromJSON turns into null, are logged and
		// skipped. For example, an array of three with one bad entry returns true with two
		// collections.
		for (int i = 0; i < len; ++i) {
			JSONObject objectCollection = null;
			try {
				objectCollection = arrayData.getJSONObject(i);
			} catch (JSONException e) {}
			if (objectCollection != null) {
				Collection collection = Collection.fromJSON(objectCollection);
				if (collection != null) {
					collections_.add(collection);
				} else {
					Logger.warn(TAG, "Unable to process json item as a Collection");
				}
			} else {
				Logger.warn(TAG, "Unable to parse json object as a Collection");
			}
		}
		
		return true;
	}
	
	/**
	 * Hands out the live list rather than a copy.
	 */
	public ArrayList<Collection> getCollections() {
		return collections_;
	}

}
