/*
 * Fetches one page of the user's Facebook friends with a GET, either from the default endpoint or
 * from a URL the caller passes in. Each array element in "data" that FacebookFriend.fromJSON
 * accepts is added to the result list.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.FacebookFriend;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONArray;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class FacebookFriends extends ExecutorInterface {
	private static final String TAG = FacebookFriends.class.getSimpleName();
	
	private String urlRequest_ = null;
	
	/**
	 * Only ever appended to and never cleared, so items from every response this instance
	 * processes pile up here.
	 */
	private ArrayList<FacebookFriend> facebookFriends_ = new ArrayList<FacebookFriend>();
	
	public FacebookFriends(Context context, String nextPageUrl) {
		super(context);
		
		// A non-null URL is used exactly as given, with no endpoint resolution. Null selects the
		// default friends endpoint.
		if (nextPageUrl != null) {
			urlRequest_ = nextPageUrl;
		} else {
			urlRequest_ = ApiContract.getApiEndpoint(context,
					"__HOST__/friends/facebook");
		}
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		Logger.info(TAG, "forgeRequest: url=" + urlRequest_);
		return new HttpGet(urlRequest_);
	}
	
	@Override
	public boolean processResponseData(HttpResponse response, Object dataObj) {
		// A "data" value that is not an array fails the whole response.
		if (!(dataObj instanceof JSONArray)) {
			Logger.warn(TAG, "Invalid array");
			return false;
		}
		
		JSONArray arrayData = (JSONArray)dataObj;
		int len = arrayData.length();
		// Elements that are not objects, or that fromJSON rejects, are logged and skipped, so one
		// bad entry does not fail the page. An empty array still returns true, leaving the list
		// empty.
		for (int i = 0; i < len; ++i) {
			JSONObject objectFacebookFriend = null;
			try {
				objectFacebookFriend = arrayData.getJSONObject(i);
			} catch (JSONException e) {}
			if (objectFacebookFriend != null) {
				FacebookFriend facebookFriend = FacebookFriend.fromJSON(objectFacebookFriend);
				if (facebookFriend != null) {
					facebookFriends_.add(facebookFriend);
				} else {
					Logger.warn(TAG, "Unable to process json item as a FacebookFriend");
				}
			} else {
				Logger.warn(TAG, "Unable to parse json object as a FacebookFriend");
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the field itself, so changes made by the caller alter this instance's list.
	 */
	public ArrayList<FacebookFriend> getFacebookFriends() {
		return facebookFriends_;
	}
}
