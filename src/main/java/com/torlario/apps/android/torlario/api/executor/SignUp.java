/*
 * Registers a new user account and signs it in with one request. forgeRequest POSTs five form
 * fields to the users endpoint. processResponseData then follows the same acceptance rules as
 * Facebook sign-in: it needs a parsed JSONObject, exactly one Set-Cookie header and a non-null
 * Profile. On success it resets the shared CookieStore, stores the new cookie and keeps the header
 * value as the authentication token. A caller reads the result through getProfile and
 * getAuthenticationToken.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Profile;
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

public class SignUp extends ExecutorInterface {

  private static final String TAG = SignUp.class.getSimpleName();

  private Profile profile_ = null;
  private String authenticationToken_ = null;
  private String firstname_;
  private String lastname_;
  private String email_;
  private String username_;
  private String password_;

  public SignUp(final Context context, final String firstname, final String lastname, final String email, final String username, final String password) {
    super(context);

    firstname_ = firstname;
    lastname_ = lastname;
    email_ = email;
    username_ = username;
    password_ = password;
  }

  @Override
  public HttpRequestBase forgeRequest() {
    final HttpPost httpRequest = new HttpPost(ApiContract.getApiEndpoint(getContext(), "__HOST__/users"));
    // The capacity of 3 is only an initial size; the list grows to hold all five fields.
    final ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(3);

    list.add(new BasicNameValuePair("firstname", firstname_));
    list.add(new BasicNameValuePair("lastname", lastname_));
    list.add(new BasicNameValuePair("email", email_));
    list.add(new BasicNameValuePair("username", username_));
    list.add(new BasicNameValuePair("password", password_));

    try {
      // The pairs are form-encoded in list order, so the body reads
      // firstname=Ann&lastname=Lee&email=...&username=...&password=...; an encoding failure stores
      // the message and returns null.
      httpRequest.setEntity(new UrlEncodedFormEntity(list));
    }
    catch (UnsupportedEncodingException e) {
      setErrorMessage("Unable to prepare request body. Error: " + e.getMessage());
      return null;
    }

    return httpRequest;
  }

  @Override
  public void onResponseError() {
    return;
  }

  @Override
  public boolean processResponseData(final HttpResponse httpResponse, final Object objectData) {
    // A non-JSONObject payload, null included, logs a warning and returns false with no error
    // message set.
    if (!(objectData instanceof JSONObject)) {
      Logger.warn(TAG, "Unable to parse json object as a Profile");
    }
    else {
      final Header[] cookieHeaders = httpResponse.getHeaders("Set-Cookie");

      // Only a single Set-Cookie header is accepted, so cookieHeaders[0] below is unambiguous.
      if ((cookieHeaders == null) || (cookieHeaders.length != 1)) {
        setErrorMessage("SignUp Error: Invalid response header");
      }
      else {
        profile_ = Profile.fromJSON((JSONObject) objectData);
        if (profile_ == null) {
          setErrorMessage("SignUp Error: No profile found");
        }
        else {
          // The reset comes before the update so the new account's cookie replaces any earlier
          // session, and it happens only once a Profile exists.
          com.torlario.apps.android.torlario.utils.CookieStore.getInstance().resetCookies();
          com.torlario.apps.android.torlario.utils.CookieStore.getInstance().updateCookies(ApiContract.getCookieDomain(getContext()), cookieHeaders);
          authenticationToken_ = cookieHeaders[0].getValue();
          return true;
        }
      }
    }

    return false;
  }

  public Profile getProfile() {
    return profile_;
  }

  public String getAuthenticationToken() {
    return authenticationToken_;
  }
}
