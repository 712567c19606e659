/*
 * Fetches one user's collections with a GET request and turns the returned JSON array into
 * Collection objects. The constructor fixes the URL once, and forgeRequest only wraps it in a
 * request. processResponseData fills a list that getCollections hands back afterwards, so results
 * are only there after a response has been processed.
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

public class PublicCollections extends ExecutorInterface {
	private final static String TAG = PublicCollections.class.getSimpleName();
	private String userId_ = null;
	/**
	 * Set in the constructor. When a next URL is given it is used verbatim, and userId then does
	 * not shape the request.
	 */
	private String urlRequest_ = null;
	private ArrayList<com.torlario.apps.android.torlario.api.Collection> collections_ = new ArrayList<com.torlario.apps.android.torlario.api.Collection>();

	public PublicCollections(Context context, String userId, String next) {
		super(context);
		userId_ = userId;
		if (next == null) {
			String url = ApiContract.getApiEndpoint(context, "__HOST__/users/__USER_ID__/collections");
			// Only the user token is filled here. For example, userId "42" turns
			// .../users/__USER_ID__/collections into .../users/42/collections.
			urlRequest_ = url.replace("__USER_ID__", userId_);
		} else {
			urlRequest_ = next;
		}
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		Logger.info(TAG, "forgeRequest: url=" + urlRequest_);
		return new HttpGet(urlRequest_);
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONArray jsonArray;
		// Success depends only on the body being an array. An empty array, or one whose entries
		// are all skipped, still returns true with no collections added.
		if (obj instanceof JSONArray) {
			responseSucceed = true;
			jsonArray = (JSONArray)obj;
			int numObjects = jsonArray.length();
			int i;
			for (i = 0; i < numObjects; i++) {
				JSONObject jsonCollection = null;
				try {
					jsonCollection = jsonArray.getJSONObject(i);
				} catch (JSONException e) {}
				if (jsonCollection == null) {
					Logger.warn(TAG, "Unable to parse json object as a Collection");
					continue;
				} else {
					com.torlario.apps.android.torlario.api.Collection collection = com.torlario.apps.android.torlario.api.Collection.fromJSON(jsonCollection);
					if (collection == null) {
						Logger.warn(TAG, "Unable to process json item as a Collection");
					} else {
						collections_.add(collection);
					}
				}
			}
		} else {
			Logger.warn(TAG, "Invalid array");
		}
		return responseSucceed;
	}
	
	public ArrayList<com.torlario.apps.android.torlario.api.Collection> getCollections() {
		return collections_;
	}
}
