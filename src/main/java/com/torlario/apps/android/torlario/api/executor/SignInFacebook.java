/*
 * Handles the Facebook sign-in exchange with the API. forgeRequest builds a JSON POST to the
 * sessions/facebook endpoint that carries the Facebook access token, plus headers that register
 * the current push token and drop the old one. processResponseData accepts a parsed JSON object,
 * requires exactly one Set-Cookie header and builds a Profile from the JSON. On success it
 * replaces the shared CookieStore contents and keeps that cookie as the authentication token.
 * Until processResponseData succeeds, getAuthenticationToken returns null, and getProfile returns
 * null unless a Profile has been parsed.
 */
package com.torlario.apps.android.torlario.api.executor;

import android.content.Context;

import com.torlario.apps.android.torlario.api.ApiContract;
import com.torlario.apps.android.torlario.api.Profile;
import com.torlario.apps.android.torlario.c2dm.PushNotification;
import com.torlario.apps.android.torlario.utils.CookieStore;
import com.torlario.apps.android.torlario.utils.Logger;
import com.torlario.apps.android.json.JSONObject;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class SignInFacebook extends ExecutorInterface {

  private Profile profile_ = null;
  private String authenticationToken_ = null;
  private String accessToken_;

  public SignInFacebook(final Context context, final String accessToken) {
    super(context);

    accessToken_ = accessToken;
  }

  @Override
  public HttpRequestBase forgeRequest() {
    // The relative path is combined with the context by ApiContract.getApiEndpoint to give the
    // request URL.
    final HttpPost httpRequest = new HttpPost(ApiContract.getApiEndpoint(getContext(), "__HOST__/sessions/facebook"));
    final StringBuilder tmp = new StringBuilder();

    // The JSON body is built by hand with the token inserted as is, so the token abc gives
    // {"token": "abc"}.
    tmp.append("{\"token\": \"");
    tmp.append(accessToken_);
    tmp.append("\"}");

    final String tokenId = PushNotification.getTokenId(getContext());
    final String oldTokenId = PushNotification.getOldTokenId(getContext());
    // Each push header is added only when PushNotification has a value, so a device with no stored
    // push token sends neither header.
    if (tokenId != null) {
      Logger.notify("SignInFacebook", "add-c2dm-token: " + tokenId);
      httpRequest.addHeader("x-add-c2dm-token", tokenId);
    }
    if (oldTokenId != null) {
      Logger.notify("SignInFacebook", "remove-c2dm-token: " + oldTokenId);
      httpRequest.addHeader("x-remove-c2dm-token", oldTokenId);
    }

    try {
      // If the entity cannot be built, the error message is stored and null is returned instead of
      // a request.
      final StringEntity entity = new StringEntity(tmp.toString());

      entity.setContentType("application/json;charset=UTF-8");

      httpRequest.setEntity(entity);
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
    // A payload that is not a JSONObject, null included, only logs a warning and falls through to
    // return false without setting an error message.
    if (!(objectData instanceof JSONObject)) {
      Logger.warn("SignIn", "Unable to parse json object as a Profile");
    }
    else {
      final Header[] cookieHeaders = httpResponse.getHeaders("Set-Cookie");

      // Zero or several Set-Cookie headers are rejected, so index 0 below is the only session
      // cookie.
      if ((cookieHeaders == null) || (cookieHeaders.length != 1)) {
        setErrorMessage("SignIn Error: Invalid response header");
      }
      else {
        profile_ = Profile.fromJSON((JSONObject) objectData);
        if (profile_ == null) {
          setErrorMessage("SignIn Error: No profile found");
        }
        else {
          // The store is emptied before the new cookie is added so cookies from an earlier session
          // do not remain. This runs only after a Profile parsed, so a failed sign-in leaves the
          // store as it was.
          com.torlario.apps.android.torlario.utils.CookieStore.getInstance().resetCookies();
          com.torlario.apps.android.torlario.utils.CookieStore.getInstance().updateCookies(ApiContract.getCookieDomain(getContext()), cookieHeaders);
          // getValue gives everything after the header name, attributes included, so "sid=abc;
          // Path=/" is kept whole.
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
