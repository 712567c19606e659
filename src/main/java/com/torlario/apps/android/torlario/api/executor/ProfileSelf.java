package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Class to implement the logic to execute a succesfull request.
 * 
 * Used all the components, and work with an API request to perform the operation to get user's profile
 * and parse the response and fills a Profile object.
 */
public class ProfileSelf extends ExecutorInterface {
	private Profile profile_ = null;
		
	//
	//  ExecutorInterface Multiple Virtual Methods
	//
	
	@Override
	public HttpRequestBase forgeRequest() {
		// The path keeps the __HOST__ placeholder, and getApiEndpoint builds the request URL from
		// it and the context.
		HttpGet request = new HttpGet(ApiContract.getApiEndpoint(getContext(), "__HOST__/users/self"));
		
		// Check for C2DM push notification
		String tkId = PushNotification.getTokenId(getContext());
		String otkId = PushNotification.getOldTokenId(getContext());
		
		// The two token headers are independent, so the request may carry either, both or neither.
		// A null token leaves its header off.
		if (tkId != null) {
			Logger.notify("ProfileSelf", "add-c2dm-token: " + tkId);
			request.addHeader("x-add-c2dm-token", tkId);
		}
		if (otkId != null) {
			Logger.notify("ProfileSelf", "remove-c2dm-token: " + otkId);
			request.addHeader("x-remove-c2dm-token", otkId);
		}
		return request;
	}
	
	/**
	 * Succeeds only when the body is a JSON object, there is exactly one Set-Cookie header and a
	 * Profile can be built. Every failure except the type check sets an error message.
	 */
	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONObject jsonObject;
		
		if (!(obj instanceof JSONObject)) {
			Logger.warn("ProfileSelf", "Unable to parse json object as a Profile");
		} else {
			jsonObject = (JSONObject)obj;
			
			Header[] headers = response.getHeaders("Set-Cookie");
			// A missing Set-Cookie header, or more than one, fails the request even when the body
			// holds a valid profile.
			if (headers == null || headers.length != 1) {
				setErrorMessage("ProfileSelf Error: Invalid response header");
			} else {
				// A failed parse sets profile_ to null. The earlier failure paths leave its
				// previous value in place.
				profile_ = Profile.fromJSON(jsonObject);
				if (profile_ == null) {
					setErrorMessage("ProfileSelf Error: No profile found");
				} else {
					responseSucceed = true;
				}
			}
		}
		return responseSucceed;
	}
	
	//
	//  Public methods
	//
	
	/**
	 * Constructs a new ProfileSelf object.
	 * @param context Android context where this object is created.
	 */
	public ProfileSelf(Context context) {
		super(context);
	}
	
	/**
	 * Returns a reference to the Profile object created after a successful backend request 
	 * @return the generated Profile object
	 */
	public Profile getProfile() {
		return profile_;
	}
}
