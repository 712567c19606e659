/*
 * Runs one authenticated API call from start to finish. A subclass builds the request in
 * forgeRequest, and doRequest attaches the session cookie and sends it. processResponse then
 * parses the JSON root and passes its "data" entry to the subclass's processResponseData.
 * Responses with any other status fill the error fields from the "meta" object instead. execute
 * retries once when the error reports an unauthenticated session, after onCookieExpired has signed
 * in again. The error type, message and pagination live on the instance and are reset at the start
 * of each processResponse.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Pagination;
import com.torlario.apps.android.torlario.utils.CookieStore;
import com.torlario.apps.android.torlario.utils.HttpHelper;
import com.torlario.apps.android.torlario.utils.JsonHelper;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.torlario.utils.StreamReaderHelper;
import com.torlario.apps.android.json.JSONException;
import com.torlario.apps.android.json.JSONObject;
import com.torlario.apps.android.json.JSONTokener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class ExecutorInterface {
	private static final String TAG = ExecutorInterface.class.getSimpleName();
	
	private Context context_ = null;
	
	/**
	 * Set only from the meta "code" entry, through setErrorCode, or to 0 on a transport exception.
	 * processResponse does not reset it, so it can keep a value from an earlier response.
	 */
	private int errorCode_ = 0;
	private String errorType_ = "";
	private CharSequence errorMessage_ = "";
	private Pagination pagination_ = null;
	
	public ExecutorInterface(Context context) {
		context_ = context;
	}
	
	public Context getContext() {
		return this.context_;
	}
	
	/**
	 * Returns true in two cases. The first is when the first request succeeds. The second is when
	 * it fails with type "Authentication" and message "Not Authenticated.", onCookieExpired
	 * succeeds, and the second request succeeds. SignIn and SignInFacebook are excluded from the
	 * retry, which keeps onCookieExpired, since it runs those executors itself, from recursing.
	 */
	public boolean execute() {
		boolean retResult = false;
		boolean res = false;

		// Ensure the authentication token is registered in the cookie store
		CookieStore.getInstance().ensureTorlarioAuthenticationToken(context_);
		
		// Send request I
		res = doRequest();
		if (!res) {
			Logger.warn(TAG, "execute: errorType=" + this.getErrorType() + ", errorMessage=" + this.getErrorMessage());
			
			// Test if it is an authentication failure
			if (!(this instanceof SignIn) && !(this instanceof SignInFacebook) &&
					this.getErrorType() != null && this.getErrorType().equals("Authentication") &&
					this.getErrorMessage() != null && this.getErrorMessage().equals("Not Authenticated.")) {
				// Call onCookieExpired()
				if (onCookieExpired()) {
					// Send request II
					res = doRequest();
					if (res) {
						retResult = true;
					}
				}
			}
		} else {
			retResult = true;
		}
		
		return retResult;
	}
	
	public abstract HttpRequestBase forgeRequest();
	
	/**
	 * Copies only the code, error_type and error_message keys and ignores any others. It then
	 * calls onResponseError so that a subclass can react once all three fields are filled.
	 */
	public void processResponseMeta(JSONObject meta) {
		Iterator<String> itMeta = meta.keys();
        while (itMeta.hasNext()) {
         	String keyMeta = itMeta.next();
         	
         	if (keyMeta.equals("code")) {
         		errorCode_ = JsonHelper.getIntegerNoThrow(meta, keyMeta);
         	} else if (keyMeta.equals("error_type")) {
         		errorType_ = JsonHelper.getStringNoThrow(meta, keyMeta);
         	} else if (keyMeta.equals("error_message")) {
         		errorMessage_ = JsonHelper.getStringNoThrow(meta, keyMeta);
         	}
        }
        this.onResponseError();
	}
	
	public void onResponseError() {
	}
	
	/**
	 * Status 200, 201 or 202 counts as success. The body is parsed before the status is checked,
	 * so an error reply also needs a JSON object at its root. A non-object root fails with no
	 * error message set. Every exit after the reader opens closes it.
	 */
	public boolean processResponse(HttpResponse response) {
		// These become null rather than the empty strings they start as, which is why execute
		// null-checks them. If opening the stream fails, they stay null.
		errorType_ = null;
		errorMessage_ = null;
		pagination_ = null;
				
		InputStreamReader streamReader = null;
		try {
			streamReader = StreamReaderHelper.openStreamReader(response.getEntity().getContent(), "UTF-8");
		} catch (IllegalStateException e) {
			Logger.error(TAG, "Something went wrong...");
			return false;
		} catch (IOException e) {
			Logger.error(TAG, "Something went REALLY wrong...");
			return false;
		}
		JSONTokener tokener = new JSONTokener(streamReader);
		
		// Get root object
		JSONObject objectRoot = null;
		try {
			objectRoot = (JSONObject)tokener.nextValue();
		} catch (JSONException e) {
			errorMessage_ = "Unable to get root object. Error: " + e.getMessage();
			StreamReaderHelper.closeStreamReader(streamReader);
			return false;
		} catch (ClassCastException e) {
			Logger.error(TAG, "Unable to cast to JSONObject");
			StreamReaderHelper.closeStreamReader(streamReader);
			return false;
		}
		
		// Test status code
		int statusCode = response.getStatusLine().getStatusCode();
		// Any other status, including other 2xx codes such as 204, takes the error path and
		// returns false, even when meta is parsed.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_ACCEPTED && statusCode != HttpStatus.SC_CREATED) {
			// Get "meta" object
			JSONObject objectMeta = JsonHelper.getJSONObjectNoThrow(objectRoot, "meta");
			if (objectMeta == null) {
				errorMessage_ = "Unable to get meta object";
				StreamReaderHelper.closeStreamReader(streamReader);
				return false;
			} else {
				processResponseMeta(objectMeta);
				StreamReaderHelper.closeStreamReader(streamReader);
				return false;
			}
		} else {
			// Get "data" object
			Object objectData = null;
			try {
				objectData = objectRoot.get("data");
			} catch (JSONException e) {
				errorMessage_ = "Unable to get data entry";
				StreamReaderHelper.closeStreamReader(streamReader);
				return false;
			}
			
			// Process object data
			if (!processResponseData(response, objectData)) {
				StreamReaderHelper.closeStreamReader(streamReader);
				return false;
			}
			
			// Get potential pagination element
			JSONObject pagination = JsonHelper.getJSONObjectNoThrow(objectRoot, "pagination");
			if (pagination != null)
				pagination_ = Pagination.fromJSON(pagination);
		}
		
		StreamReaderHelper.closeStreamReader(streamReader);
		return true;
	}
	
	public abstract boolean processResponseData(HttpResponse response, Object dataObj);
	
	public void setErrorCode(int errorCode) {
		this.errorCode_ = errorCode;
	}
	
	public int getErrorCode() {
		return this.errorCode_;
	}
	
	public void setErrorType(String errorType) {
		this.errorType_ = errorType;
	}
	
	public String getErrorType() {
		return this.errorType_;
	}
	
	public void setErrorMessage(CharSequence errorMessage) {
		this.errorMessage_ = errorMessage;
	}
	
	public CharSequence getErrorMessage() {
		return this.errorMessage_;
	}
	
	public boolean hasPagination() {
		return pagination_ != null;
	}
	
	public Pagination getPagination() {
		return pagination_;
	}
	
	/**
	 * Returns false without sending anything when forgeRequest gives null. Client protocol and IO
	 * exceptions set the code to 0 and the message to the exception's text, and leave the error
	 * type unchanged. The finally block releases the response content on every path; httpResponse
	 * is still null there if HttpHelper threw.
	 */
	private boolean doRequest() {
		boolean res = false;
		
		HttpRequestBase httprequest = forgeRequest();
		if (httprequest != null) {
			// Add the relevant cookie
			if (!(this instanceof SignIn) && !(this instanceof SignInFacebook)) {
				httprequest.addHeader("Cookie", 
						CookieStore.getInstance().getCookie(ApiContract.getCookieDomain(this.getContext())));
			}

			HttpResponse httpResponse = null;
			try {
				httpResponse = HttpHelper.getInstance().execute(httprequest);

				res = processResponse(httpResponse);
			} catch (ClientProtocolException e) {
				Logger.error(TAG, "doRequest: ClientProtocolException");
				setErrorCode(0);
				setErrorMessage(e.getMessage());
			} catch (IOException e) {
				Logger.error(TAG, "doRequest: IOException");
				setErrorCode(0);
				setErrorMessage(e.getMessage());
			} finally {
				HttpHelper.contentConsumed(httpResponse);
			}
		}
		
		return res;
	}
	
	/**
	 * Uses the first account of the app's type. If a Facebook access token is stored, it signs in
	 * through SignInFacebook while the session is valid. Otherwise it signs in through SignIn with
	 * the account name and its stored password. A stored but expired Facebook token returns false
	 * and does not fall back to password sign-in. On success the new token is saved as the
	 * account's auth token.
	 */
	protected boolean onCookieExpired() {
		boolean retResult = false;
		
		String email = null;
		String password = null;
		String authenticationToken = null;
		
		// Get account
		AccountManager acctMgr = AccountManager.get(context_);
		Account[] accts = acctMgr.getAccountsByType("com.torlario.apps.android");
		if (accts.length == 0) {
			Logger.error(TAG, "[!] onCookieExpired: No account defined");
			return retResult;
		}
		Account account = accts[0];
		
		// Get SharedPreferences
		SharedPreferences prefs = context_.getSharedPreferences("authenticator_facebook", Context.MODE_PRIVATE);
		String token = prefs.getString("facebook_access_token", null);
		if (token != null) {
			// When no expiration is stored, it defaults to 0.
			long access_expires = prefs.getLong("facebook_access_token_expiration", 0);
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebook.setAccessToken(token);
			facebook.setAccessExpires(access_expires);
			if (facebook.isSessionValid()) {
				// Sign in (Facebook)
				SignInFacebook signInFacebook = new SignInFacebook(context_, token);
				if (!signInFacebook.execute()) {
					Logger.error(TAG, "[!] onCookieExpired: Unable to sign in (Facebook)...");
					return retResult;
				}
				authenticationToken = signInFacebook.getAuthenticationToken();
			} else {
				Logger.error(TAG, "[!] onCookieExpired: Facebook access token has expired!");
				return retResult;
			}
		} else {
			// Get account name
			email = account.name;
			
			// Get password
			password = acctMgr.getPassword(account);
			
			// Sign in
			SignIn signIn = new SignIn(context_, email, password);
			if (!signIn.execute()) {
				Logger.error(TAG, "[!] onCookieExpired: Unable to sign in...");
				return retResult;
			}
			authenticationToken = signIn.getAuthenticationToken();
		}
		retResult = true;
		
		// Update authentication token
		acctMgr.setAuthToken(account, "com.torlario.apps.android.cd", authenticationToken);
		
		return retResult;
	}
	
}
