/*
 * Loads one user's public profile. forgeRequest builds a GET for that user's URL, and
 * processResponseData turns the JSON object reply into a Profile, which getProfile returns.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class PublicProfile extends ExecutorInterface {
	private final static String TAG = PublicProfile.class.getSimpleName();
	private String userId_ = null;

	private Profile profile_ = null;
	
	public PublicProfile(Context context, String userId) {
		super(context);
		userId_ = userId;
	}
	
	@Override
	public HttpRequestBase forgeRequest() {
		String url = ApiContract.getApiEndpoint(getContext(), "__HOST__/users/__USER_ID__");
		// The id is substituted each time a request is built; the constructor only stores it.
		url = url.replace("__USER_ID__", userId_);
		Logger.info(TAG, "forgeRequest: url=" + url);
		return new HttpGet(url);
	}

	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONObject jsonObject;

		// A reply that is not a JSON object only logs a warning and sets no error message, unlike
		// a rejected profile below.
		if (!(obj instanceof JSONObject)) {
			Logger.warn(TAG, "Unable to parse json object as a PublicProfile");
		} else {
			jsonObject = (JSONObject)obj;
			
			profile_ = Profile.fromJSON(jsonObject);
			if (profile_ == null) {
				setErrorMessage("PublicProfile Error: No profile found");
			} else {
				responseSucceed = true;
			}
		}		
		return responseSucceed;
	}
	
	/**
	 * Null until a response yields a profile.
	 */
	public Profile getProfile() {
		return profile_;
	}
}
