package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.utils.CookieStore;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to implement the logic to execute a succesfull request.
 * 
 * Used all the components, and work with an API request to perform the authentication in the platform
 * and parse the response and fills a Profile object.
 */
public class SignIn extends ExecutorInterface {
	private String username_;
	private String password_;

	private Profile profile_ = null;
	/**
	 * Set to the value of the single Set-Cookie header only after a successful sign-in. It stays
	 * null otherwise.
	 */
	private String authenticationToken_ = null;
		
	//
	//  ExecutorInterface Multiple Virtual Methods
	//
	
	@Override
	public HttpRequestBase forgeRequest() {
		HttpPost httpRequest = new HttpPost(ApiContract.getApiEndpoint(getContext(), "__HOST__/sessions"));
		// The capacity of 3 is only an initial size; two pairs are added.
		ArrayList<BasicNameValuePair> nameValuesPairs = new ArrayList<BasicNameValuePair>(3);
		
		nameValuesPairs.add(new BasicNameValuePair("username", username_));
		nameValuesPairs.add(new BasicNameValuePair("password", password_));
		
		// Check for C2DM push notification
		String tkId = PushNotification.getTokenId(getContext());
		String otkId = PushNotification.getOldTokenId(getContext());
		
		// The token headers work as in ProfileSelf: each is sent only when its token is non-null.
		if (tkId != null) {
			Logger.notify("SignIn", "add-c2dm-token: " + tkId);
			httpRequest.addHeader("x-add-c2dm-token", tkId);
		}
		if (otkId != null) {
			Logger.notify("SignIn", "remove-c2dm-token: " + otkId);
			httpRequest.addHeader("x-remove-c2dm-token", otkId);
		}
		
		try {
			// If form encoding fails, the error message is set and null is returned in place of a
			// request.
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuesPairs));
		} catch (UnsupportedEncodingException e) {
			setErrorMessage("Unable to prepare request body. Error: " + e.getMessage());
			httpRequest = null;
		}
		
		return httpRequest;
	}
	
	/**
	 * Left empty, so a failed sign-in runs no response-error handling in this executor.
	 */
	@Override
	public void onResponseError() {
		// Do nothing
	}
	
	@Override
	public boolean processResponseData(HttpResponse response, Object obj) {
		boolean responseSucceed = false;
		JSONObject jsonObject;
		
		if (!(obj instanceof JSONObject)) {
			Logger.warn("SignIn", "Unable to parse json object as a Profile");
		} else {
			jsonObject = (JSONObject)obj;
			
			// Exactly one Set-Cookie header is required. None or several fails the sign-in before
			// any profile is parsed.
			Header[] headers = response.getHeaders("Set-Cookie");
			if (headers == null || headers.length != 1) {
				setErrorMessage("SignIn Error: Invalid response header");
			} else {
				profile_ = Profile.fromJSON(jsonObject);
				if (profile_ == null) {
					setErrorMessage("SignIn Error: No profile found");
				} else {
					// Old cookies are cleared only after a Profile was parsed. A failed sign-in
					// keeps the previous session's cookies, and a successful one leaves no stale
					// cookies mixed in.
					CookieStore.getInstance().resetCookies();
					CookieStore.getInstance().updateCookies(ApiContract.getCookieDomain(getContext()), headers);
					// The token is the whole Set-Cookie header value, including any attributes
					// after the cookie pair.
					authenticationToken_ = headers[0].getValue();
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
	 * Constructs a new SignIn object.
	 * @param context Android context where this object is created.
	 * @param username Username of the user.
	 * @param password Password of the user.
	 */
	public SignIn(Context context, String username, String password) {
		super(context);
		username_ = username;
		password_ = password;
	}
	
	/**
	 * Returns a reference to the Profile object created after a successful backend request 
	 * @return the generated Profile object
	 */
	public Profile getProfile() {
		return profile_;
	}
	
	/**
	 * Returns the authentication token received after the request.
	 * @return the authentication token. Null on failure.
	 */
	public String getAuthenticationToken() {
		return authenticationToken_;
	}
}
